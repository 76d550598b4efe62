/*
 * Stand-in for Google Play in-app billing's IabException: a failed billing call.
 */
package com.google.android.billing;

public class IabException extends Exception {
}

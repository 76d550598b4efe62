/*
 * Plain holder for one leader board row. The constructor stores its seven arguments unchanged,
 * with score kept as an int and the flags kept as strings.
 */
package net.dravivan.sdk.entity;

/**
 * A leader board row.
 */
public final class EntLeaderBoard {
	public int lb_id;
	public String lb_type;
	public String lb_name;
	public int score;
	public String score_sort;
	public String upd_flag;
	public String disp_flag;

	public EntLeaderBoard(int lb_id, String lb_type, String lb_name, int score, String score_sort, String upd_flag, String disp_flag) {
		this.lb_id = lb_id;
		this.lb_type = lb_type;
		this.lb_name = lb_name;
		this.score = score;
		this.score_sort = score_sort;
		this.upd_flag = upd_flag;
		this.disp_flag = disp_flag;
	}
}

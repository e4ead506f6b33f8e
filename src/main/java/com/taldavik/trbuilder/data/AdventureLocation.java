/*
 * Holds one adventure entry: id, coordinates, difficulty, name, time texts and url.
 */
package com.taldavik.trbuilder.data;

public class AdventureLocation {
	public int id;
	public int coordinateX;
	public int coordinateY;
	public int difficulty;
	public String name;
	public String timeLeft;
	public String timeMove;
	public String url;
}

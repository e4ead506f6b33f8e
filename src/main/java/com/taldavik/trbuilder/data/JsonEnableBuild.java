/*
 * Pairs a building gid with an enable flag.
 */
package com.taldavik.trbuilder.data;

public class JsonEnableBuild {
	public int gid;
	public boolean enable;
}

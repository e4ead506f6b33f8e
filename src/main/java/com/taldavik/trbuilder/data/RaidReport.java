/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.taldavik.trbuilder.data;

public class RaidReport {
}

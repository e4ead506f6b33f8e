/*
 * Abstract base for map search commands; adds nothing to CustUICmd.
 */
package com.taldavik.trbuilder.command_ui;

public abstract class CustUISearchBaseCmd extends CustUICmd {
}

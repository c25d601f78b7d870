package kd.fi.bcm.business.invest.elimination.model;

/**
 * An elimination rule (entry of an investment elimination template) that a line of an investment
 * sheet is calculated by.
 */
public class InvElimTemplateEntry {
}

package kd.fi.bcm.business.invest.elimination.model;

/**
 * The investment relation (holder and invested company) a line of an investment sheet belongs to.
 */
public class RelaModel {
}

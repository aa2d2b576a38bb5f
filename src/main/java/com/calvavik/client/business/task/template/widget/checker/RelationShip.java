package com.calvavik.client.business.task.template.widget.checker;

/**
 * How a checker joins the one before it: "&&" or "||".
 */
public enum RelationShip {
	AND, OR
}

package com.calvavik.client.business.task.template.widget.checker;

/**
 * Checks one widget value; a template names its checkers with a regular expression or a class.
 */
public interface IChecker {

	void setRegex(String regex);

	void setFailText(String failText);

	/**
	 * How the checker joins the one before it: "&&" (AND) or "||" (OR).
	 */
	void setRelationShip(RelationShip relationShip);

	RelationShip getRelationShip();

	/**
	 * True when the value passes.
	 */
	boolean check(String value);

	/**
	 * The text shown when the value fails.
	 */
	String getFailText();
}

/*
 * Holds a regex, a fail text and a relationship, each set through the IChecker setters; check runs
 * String.matches on the value.
 */
package com.calvavik.client.business.task.template.widget.checker;

/**
 * A regular-expression checker: the whole value must match the template's regex. A null value
 * counts as empty.
 */
public class Checker implements IChecker {

	private String regex;

	private String failText;

	/**
	 * AND until setRelationShip replaces it.
	 */
	private RelationShip relationShip = RelationShip.AND;

	@Override
	public void setRegex(String regex) {
		this.regex = regex;
	}

	@Override
	public void setFailText(String failText) {
		this.failText = failText;
	}

	@Override
	public void setRelationShip(RelationShip relationShip) {
		this.relationShip = relationShip;
	}

	@Override
	public RelationShip getRelationShip() {
		return relationShip;
	}

	@Override
	public boolean check(String value) {
		// matches needs the whole string to match, e.g. the regex \d+ passes "12" but not "12a".
		// The regex must be set before check is called.
		return (value == null ? "" : value).matches(regex);
	}

	@Override
	public String getFailText() {
		return failText;
	}

	@Override
	public String toString() {
		return "Checker [regex=" + regex + ", failText=" + failText + ", relationShip=" + relationShip + "]";
	}
}

/*
 * Holds a single shared constant, the one-character placeholder string.
 */
package com.dalnenex.aquamotoracing2redux;

/**
 * The soft keyboard's editable keeps one placeholder character, which key handling skips.
 */
public class EditableAccomodatingLatinIMETypeNullIssues {
	public static final String ONE_UNPROCESSED_CHARACTER = "/";
}

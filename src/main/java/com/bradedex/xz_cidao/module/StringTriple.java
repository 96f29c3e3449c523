/*
 * Holds three public strings, label, value and extra, each null until assigned.
 */
package com.bradedex.xz_cidao.module;

public class StringTriple {
	public String label;
	public String value;
	public String extra;		
}

/*
 * Matches file names against wildcard masks. The mask is turned once, in the constructor, into a
 * single regular expression. Items separated by ';' become alternatives, '*' and '*.*' match any
 * run of characters, '?' matches one character, and regex metacharacters are escaped. Only the
 * file's name is tested, not its path, and the event test and the FileFilter test share it.
 */
package com.teamdev.filewatch;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMaskFilter implements FileEventFilter, FileFilter {
	private final Logger log = LoggerFactory.getLogger(getClass());
	private final Pattern maskPattern;
	private final String mask;

	public FileMaskFilter(String mask) {
		this.mask = mask;
		// "*.*" comes first in the alternation so it is taken as one token before the lone "*" can
		// match; every other character is its own token.
		final Pattern tokenPattern = Pattern.compile("(\\*\\.\\*|\\*|\\?|.)");

		// split mask into the masks list
		final String[] masks = mask.split(";");

		StringBuffer sb = new StringBuffer();

		for (String maskItem : masks) {

			StringBuffer result = new StringBuffer();

			final Matcher matcher = tokenPattern.matcher(maskItem);

			while (matcher.find()) {
				String symbol = matcher.group(1);
				// Trace for "*.txt;a?.log": the first item becomes ".*\.txt", the second
				// "a.\.log", and the result is "(.*\.txt)|(a.\.log)". Since "*.*" also becomes
				// ".*", it matches names that have no dot.
				if (symbol.equals("*") || symbol.equals("*.*")) {
					symbol = ".*";
				} else if (symbol.equals("?")) {
					symbol = ".";
				} else if ("+()^$.{}[]|\\".contains(symbol)) { // escape special non-wildcard characters
					symbol = '\\' + symbol;
				}
				// quoteReplacement keeps the backslash added above literal, because
				// appendReplacement would otherwise treat it as an escape.
				matcher.appendReplacement(result, Matcher.quoteReplacement(symbol));
			}
			matcher.appendTail(result);

			if (sb.length() > 0) {
				sb.append('|');
			}
			sb.append('(').append(result.toString()).append(')');
		}

		maskPattern = Pattern.compile(sb.toString());
	}

	public String getFileMask() {
		return mask;
	}

	public boolean accept(File f) {
		boolean result = false;
		try {
			final Matcher matcher = maskPattern.matcher(f.getName());
			// matches() needs the whole name to fit one alternative, so "*.txt" does not accept
			// "a.txt.bak".
			result = matcher.matches();
		} catch (Exception e) {
			// Any failure is logged and counted as no match.
			log.error("Could not test file name: " + f, e);
		}
		return result;
	}

	public boolean accept(FileEvent evt) {
		return accept(evt.getFile());
	}
}

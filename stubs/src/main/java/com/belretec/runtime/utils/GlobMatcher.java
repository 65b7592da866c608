/*
 * Stand-in for the maker's runtime library (com.belretec.runtime.utils), which can't be had here:
 * only the members this project calls.
 */
package com.belretec.runtime.utils;

import java.util.regex.Pattern;

/**
 * A glob (* any text, ? one character) matched against the whole text.
 */
public class GlobMatcher {
	private final Pattern fPattern;

	public GlobMatcher(String pattern, boolean ignoreCase) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*')
				re.append(".*");
			else if (c == '?')
				re.append('.');
			else
				re.append(Pattern.quote(String.valueOf(c)));
		}
		fPattern = Pattern.compile(re.toString(),
				ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL);
	}

	public boolean matches(String text) {
		return fPattern.matcher(text).matches();
	}
}

/*
 * Change kinds to watch; setOptions rejects Subtree on its own.
 */
package com.teamdev.filewatch;

public enum WatchingAttributes {
	Subtree,
	FileName,
	DirectoryName,
	Attributes,
	Size,
	ModifiedDate,
	AccessDate
}

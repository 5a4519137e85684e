package com.teamdev.filewatch;

import com.jniwrapper.PlatformContext;

enum FileSystemType {
	Unknown,
	FAT,
	NTFS,
	HFS,
	MFS,
	UFS;

	/**
	 * The result is a fixed choice per operating system and is not read from the watched volume.
	 * On Windows, Unicode support selects NTFS, otherwise FAT; Linux gives UFS, macOS MFS and any
	 * other OS Unknown.
	 */
	static FileSystemType fromOperatingSystem(OperatingSystem platform) {
		FileSystemType type = FileSystemType.Unknown;
		switch (platform) {
			case Linux:
				type = FileSystemType.UFS;
				break;
			case MacOSX:
				type = FileSystemType.MFS;
				break;
			case Windows:
				boolean supportsUnicode = PlatformContext.isUnicode();
				if (supportsUnicode) {
					type = FileSystemType.NTFS;
				} else {
					type = FileSystemType.FAT;
				}
				break;
		}
		return type;
	}
}

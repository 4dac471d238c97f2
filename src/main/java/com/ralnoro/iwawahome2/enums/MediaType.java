package com.ralnoro.iwawahome2.enums;

/**
 * 多媒体类型
 */
public enum MediaType {
	/**未知*/
	UNKNOW,
	/**音乐*/
	MUSIC,
	/**视频*/
	VIDEO,
	/**图片*/
	IMAGE,
	/** 音频,视频*/
	VISUAL
}

/*
 * Mutable holder of a music item's id, path, desc, duration and mflage, with no validation. Every
 * field is a nullable wrapper, so an unset value reads back as null.
 */
package com.screenshot.entity;

public class Music {
	private Long id;
	private String path;
	private String desc;
	private Long duration;
	private Integer mflage;

	public Music() {
	}

	/**
	 * Sets only id; the other fields stay null until their setters are called.
	 */
	public Music(Long id) {
		this.id = id;
	}

	public Music(Long id, String path, String desc, Long duration, Integer mflage) {
		this.id = id;
		this.path = path;
		this.desc = desc;
		this.duration = duration;
		this.mflage = mflage;
	}

	public String getDesc() {
		return desc;
	}

	public Long getDuration() {
		return duration;
	}

	public Long getId() {
		return id;
	}

	public Integer getMflage() {
		return mflage;
	}

	public String getPath() {
		return path;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setMflage(Integer mflage) {
		this.mflage = mflage;
	}

	public void setPath(String path) {
		this.path = path;
	}

}

package com.screenshot.entity;

/**
 * A row of table VIDEO (see VideoDao). Type 1 marks a video that came from a recording.
 */
public class Video {
	private Long id;
	private String name;
	private String path;
	private String framPath;
	private Long duration;
	private Long size;
	private Integer type;

	public Video() {
	}

	/**
	 * Argument order is id, name, path, framPath, duration, size, type.
	 */
	public Video(Long id, String name, String path, String framPath, Long duration, Long size, Integer type) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.framPath = framPath;
		this.duration = duration;
		this.size = size;
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFramPath() {
		return framPath;
	}

	public void setFramPath(String framPath) {
		this.framPath = framPath;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

}

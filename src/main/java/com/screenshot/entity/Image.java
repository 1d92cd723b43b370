package com.screenshot.entity;

/**
 * A row of table IMAGE (see ImageDao). Type 1 marks a GIF, 0 any other image.
 */
public class Image {
	private Long id;
	private String name;
	private String path;
	private Integer type;

	public Image() {
	}

	/**
	 * Argument order is id, name, path, type.
	 */
	public Image(Long id, String name, String path, Integer type) {
		this.id = id;
		this.name = name;
		this.path = path;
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

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

}

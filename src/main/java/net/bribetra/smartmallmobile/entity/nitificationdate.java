package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

/**
 * title and desc together identify an entry in nitices.setData; type is not compared.
 */
public class nitificationdate implements Serializable {

	 private static final long serialVersionUID = 1L;

	 public String title;
	 public String desc;
	 public String type;
}

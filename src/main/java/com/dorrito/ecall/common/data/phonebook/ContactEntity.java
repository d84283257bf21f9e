/*
 * Holds one phone-book contact: an id, a name, four typed numbers, email, address and a list of
 * further numbers. Email and address can only be set here.
 */
package com.dorrito.ecall.common.data.phonebook;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录中的一个联系人
 */
public class ContactEntity {
	private String id;
	private String name;
	private String mobile;
	private String home;
	private String work;
	private String phone;
	private String email;
	private String address;
	/**
	 * Final and created with the object, so getOther never returns null. It returns the live list,
	 * and adding to that list changes this contact.
	 */
	private final List<String> other = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getHome() {
		return home;
	}

	public void setHome(String home) {
		this.home = home;
	}

	public String getWork() {
		return work;
	}

	public void setWork(String work) {
		this.work = work;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * 其他号码
	 */
	public List<String> getOther() {
		return other;
	}
}

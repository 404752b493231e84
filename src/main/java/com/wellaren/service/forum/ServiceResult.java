package com.wellaren.service.forum;

/** The forum's answer: on success its data, else its message. */
public class ServiceResult<T> {
	public boolean success;
	public T data;
	public String message;
}

/*
 * Wraps an API call's result: data holds the payload and error holds an optional ResponseError.
 * isSuccess counts a missing error, or an error whose code is null or empty, as success. Each
 * build* method sets a non-empty code and so marks the response as failed, while leaving data
 * untouched.
 */
package com.obsalio.chatenglish.model;

public class ApiResponse<T>  {
	public static class ResponseError {
		/**
		 * 1: Client cannot connect to the server
		 */
		private String code;
		private String status;
		private String title;
		private String detail;

		public ResponseError() {
		}

		public ResponseError(String code, String status, String title,
							 String detail) {

			this.code = code;
			this.status = status;
			this.title = title;
			this.detail = detail;
		}

		/**
		 * @return the code
		 */
		public String getCode() {
			return code;
		}
		/**
		 * @return the detail
		 */
		public String getDetail() {
			return detail;
		}
		/**
		 * @return the status
		 */
		public String getStatus() {
			return status;
		}
		/**
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * Only code "1" counts, so a timeout built by buildTimeOutError with code "4" is not a
		 * connection error even though its text is similar.
		 */
		public boolean isErrorConnect() {
			return code != null && code.equals("1");
		}
	}
	T data;
	ResponseError error;
	/**
	 * Replaces any earlier error; the four helpers below use client-side codes "1" to "4".
	 */
	public void buildClientErrorResponse(String code, String status,
										 String title, String detail) {
		this.error = new ResponseError(code, status, title, detail);
	}
	public void buildErrorConnect() {
		buildClientErrorResponse("1", "Cannot connect to server",
				"Cannot connect to server", "Cannot connect to server");
	}
	public void buildInvalidDataSend() {
		buildClientErrorResponse("3", "Invalid Send Format",
				"Invalid Send Format", "Invalid Send Format");
	}

	public void buildInvalidResponseFormat() {
		buildClientErrorResponse("2", "Invalid Response Format",
				"Invalid Response Format", "Invalid Response Format");

	}

	public void buildTimeOutError(){
		buildClientErrorResponse("4", "Can not connect to server",
				"Can not connect to server", "Can not connect to server");
	}

	/**
	 * @return the data
	 */
	public T getData() {
		return data;
	}
	/**
	 * @return the error
	 */
	public ResponseError getError() {
		return error;
	}
	/**
	 * Whether the error is a connection error
	 */
	public boolean isErrorConnect(){
		return this.error != null && this.error.isErrorConnect();
	}
	/**
	 * Example: with error code "2" from buildInvalidResponseFormat this returns false; with a null
	 * error it returns true.
	 */
	public boolean isSuccess() {
		return this.error == null || this.error.code == null
				||  this.error.code.length() == 0;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(T data) {
		this.data = data;
	}
}

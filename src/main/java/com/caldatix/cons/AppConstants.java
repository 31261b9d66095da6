/*
 * Shared key strings; FILE_UPLOAD_MSG keys the page's pending file callback in
 * ActivityUtil.globalParams.
 */
package com.caldatix.cons;

public class AppConstants {
	public static final String PARAM_PROFILE_ID = "profileId";
	public static final String PARAM_FILEUPLOAD_ID = "fileUploadId";
	public static final String PARAM_SELECTED_FILE = "selectedFile";
	public static final String FILE_UPLOAD_MSG = "fileUploadMsg";
}

/*
 * Lets a task publish integer progress and poll whether it has been cancelled.
 */
package com.vivo.upgrade;

public interface TaskCallBack {
	void onPublishProgress(int progress);

	boolean isTaskCanceled();
}

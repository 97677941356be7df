package com.cybetec.services.data.fetch;

import com.cybetec.util.TaskRunMode;

/**
 * Each instance of this class describes an individual fetch task request
 * 
 */
public class FetchRequest {

	/** Id of a data manager that is supposed to perform requested task */
	public final int managerId;

	/**
	 * Id of a method in the data manager that is supposed to perform requested
	 * task
	 */
	public final int methodId;

	/** Runner type */
	public final TaskRunMode runMode;

	/** Args for the method */
	public final Object[] args;

	/** if common error should be shown at completion of the task */
	public boolean showAlertOnError = false;

	/**
	 * The varargs array is kept as passed, not copied, so later changes to it by the caller show
	 * up in equals and getStringArg.
	 */
	public FetchRequest(int managerId, int methodId, TaskRunMode runMode, Object... args) {
		this.managerId = managerId;
		this.methodId = methodId;
		this.runMode = runMode;
		this.args = args;
	}

	/**
	 * Returns string argument from the request args by index. Casts object to String automatically
	 */
	public String getStringArg(int i) {
		Object obj = args[i];
		// A non-String argument at this index throws ClassCastException; an index past the end
		// throws ArrayIndexOutOfBoundsException.
		return obj != null ? (String) obj : null;
	}

	/**
	 * Equality is defined as the same managerId, methodId and args
	 */
	public boolean equals(Object object) {
		if (!(object instanceof FetchRequest))
			return false;

		FetchRequest request = (FetchRequest) object;
		if (request.managerId != managerId)
			return false;
		if (request.methodId != methodId)
			return false;

		// Two requests with no args array at all are equal; only one lacking it makes them
		// unequal.
		if (request.args == null && args == null)
			return true;
		if (request.args == null || args == null)
			return false;

		if (request.args.length != args.length)
			return false;
		// Arguments are compared by position with their own equals, and a null matches only a
		// null.
		for (int i = 0; i < args.length; i++) {
			if (request.args[i] == null && args[i] != null)
				return false;
			if (request.args[i] != null && args[i] == null)
				return false;
			if (request.args[i] != null && args[i] != null)
				if (!request.args[i].equals(args[i]))
					return false;
		}
		return true;
	}

	public void showAlertOnError(boolean show) {
		showAlertOnError = show;
	}

}

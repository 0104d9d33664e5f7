/*
 * Runs one CSV enrollment batch on its own thread. The constructor unpacks a prepared hash of
 * users, earlier failures, policy and overwrite flag and hands them to a ProfileBuilder; run times
 * the build and logs its counts. The failure map is shared with the builder, so getFailedUsers and
 * getFailedUsersCount reflect whatever the builder adds.
 */
package com.calvodex.adssp.server.configuration.autoenrollment.csv;

import com.calvodex.adssp.server.usermanagement.profile.ProfileBuilder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVEnrollmentThread extends Thread {
	private static Logger logger = Logger.getLogger(CSVEnrollmentThread.class.getName());
	private Hashtable<String, ArrayList> usersToBeEnrolled;
	private Map<String, String> failedUsers;
	private ProfileBuilder profileBuilder;

	private Long policyId;
	private boolean isOverWrite;
	private String fileName;

	private Long startTime;
	private Long endTime;

	private int totalUsers;
	private List<String> importColumns;

	/**
	 * USERS_TO_BE_ENROLLED, FAILURE_LIST and IS_OVERWRITE must be present, or unboxing and size()
	 * throw. The total is fixed here: 8 users to enroll plus 2 already failed gives 10.
	 */
	public CSVEnrollmentThread(Hashtable<String, Object> enrollmentHash) throws Exception {
		usersToBeEnrolled = (Hashtable<String, ArrayList>) enrollmentHash.get("USERS_TO_BE_ENROLLED");
		failedUsers = (Map<String, String>) enrollmentHash.get("FAILURE_LIST");
		policyId = (Long) enrollmentHash.get("POLICY_ID");
		isOverWrite = (Boolean) enrollmentHash.get("IS_OVERWRITE");
		fileName = (String) enrollmentHash.get("CSV_FILE_NAME");
		totalUsers = usersToBeEnrolled.size() + failedUsers.size();
		profileBuilder = new ProfileBuilder(policyId, usersToBeEnrolled, isOverWrite, failedUsers, new Hashtable<>());
		importColumns = (List<String>) enrollmentHash.get("IMPORT_COLUMNS");

	}

	@Override
	public void run() {
		startTime = System.currentTimeMillis();
		logger.log(Level.INFO, "Auto Enrollment Started @ " + startTime);
		try {
			profileBuilder.buildProfile();
			// Cleared only after a successful build; if the build throws, the pending users stay.
			usersToBeEnrolled.clear();
			logger.log(Level.INFO,
					"Successfully Enrolled : " + getEnrolledUsersCount() + ". Failed : " + getFailedUsersCount());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Auto Enrollment Failed", e);
		}
		endTime = System.currentTimeMillis();
		logger.log(Level.INFO, "Auto Enrollment Finished @ " + endTime);
	}

	public int getTotalUsers() {
		return totalUsers;
	}

	/**
	 * Reads the builder, so it must be called before clear() drops it.
	 */
	public Long getEnrolledUsersCount() {
		return profileBuilder.getEnrolledUsersCount();
	}

	public int getFailedUsersCount() {
		return getFailedUsers().size();
	}

	public Map<String, String> getFailedUsers() {
		return failedUsers;
	}

	public String getFileName() {
		return fileName;
	}

	public Hashtable<String, ArrayList> getUsersToBeEnrolled() {
		return usersToBeEnrolled;
	}

	public void clear() {
		this.profileBuilder = null;
	}

	public Long getPolicyId() {
		return policyId;
	}

	/**
	 * Both times stay null until run sets them; endTime stays null while the build is still
	 * running.
	 */
	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public List<String> getImportColumns() {
		return importColumns;
	}

}

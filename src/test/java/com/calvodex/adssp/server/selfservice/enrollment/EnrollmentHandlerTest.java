package com.calvodex.adssp.server.selfservice.enrollment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.adssp.TestDB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Self enrollment: what the enrollment handler keeps in the database per login. */
public class EnrollmentHandlerTest
{
	@BeforeAll
	public static void db() throws Exception
	{
		TestDB.create();
	}

	@Test
	public void registrationIsStoredOncePerAuthenticatorAndRemoved() throws Exception
	{
		Long login = 9101L;
		assertFalse(EnrollmentHandler.checkRegistered(login, 3L));
		EnrollmentHandler.register(login, 3L, 1000L);
		EnrollmentHandler.register(login, 3L, 2000L);
		assertTrue(EnrollmentHandler.checkRegistered(login, 3L));
		assertFalse(EnrollmentHandler.checkRegistered(login, 4L));
		assertEquals(2000L, EnrollmentHandler.getEnrolledTime(login, 3L));
		EnrollmentHandler.removeRegistered(login, 3L);
		assertFalse(EnrollmentHandler.checkRegistered(login, 3L));
	}

	@Test
	public void enrollmentTypeBitsAndDisabledModes() throws Exception
	{
		Long login = 9102L;
		assertFalse(EnrollmentHandler.updateDisabledModes(login, 4L, 0L));
		EnrollmentHandler.updateEnrollmentType(login, 0L, true, false);
		assertEquals(0L, EnrollmentHandler.getEnrollmentType(login));
		EnrollmentHandler.updateEnrollmentType(login, 1L, false);
		EnrollmentHandler.updateEnrollmentType(login, 1L, false);
		EnrollmentHandler.updateEnrollmentType(login, 2L, true);
		assertEquals(EnrollmentHandler.authIdVsEnrollment[1] + EnrollmentHandler.authIdVsEnrollment[2], EnrollmentHandler.getEnrollmentType(login));
		assertTrue(EnrollmentHandler.updateDisabledModes(login, 4L, 8L));
		assertEquals(4L, EnrollmentHandler.getEnrollmentType(login, "DISABLED_TFA_ENROLLMENTS"));
		assertEquals(8L, EnrollmentHandler.getEnrollmentType(login, "DISABLED_WIN_TFA_ENROLLMENTS"));
	}
}

/*
 * Runs a two-step setup wizard that creates initial sites from buildings or departments, or
 * redirects to the manual site form. The constructor registers the METHOD and COMPLETE steps.
 * processRequest acts once the METHOD step has been submitted: it reads the method parameter,
 * creates one site per building or department, and assigns each computer, mobile device and
 * peripheral whose location matches that site. assistantCanBeRun allows the wizard only while
 * SiteHelper reports sites not in use and at least one building or department exists.
 * getServerTypeChoices offers only the methods that have data behind them.
 */
package com.pelreren.jss.objects.site;

import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;

import java.util.List;

/**
 * The site assistant helps setup a few default sites based on building and departments
 */
public class SiteAssistant extends Assistant<Site> {

	public static final String FIELD_HEADING_COMPLETE = "FIELD_HEADING_COMPLETE";

	/**
	 * Each step pairs the JSP it renders with its stage identifier.
	 */
	private enum Step implements Assistant.AssistantStep {
		METHOD("siteAssistantChooseMethod.jsp", "STAGE_CHOOSE_METHOD"),
		COMPLETE("siteAssistantComplete.jsp", "STAGE_COMPLETE");

		private final String jsp;
		private final String stageIdentifier;

		private Step(String jsp, String stageIdentifier) {
			this.jsp = jsp;
			this.stageIdentifier = stageIdentifier;
		}

		@Override
		public String getJsp() {
			return this.jsp;
		}

		@Override
		public String getStageIdentifier() {
			return this.stageIdentifier;
		}
	}

	public SiteAssistant() {
		respondToURI = "siteAssistant.html";
		// The target is a blank Site; the sites actually saved are new objects built in
		// processRequest.
		setTargetObject(new Site());

		parentTabURI = "view/settings/all";
		selectedSideNavigationURI = "settings.html?network";
		// When finished, the wizard returns to the URI of SiteHTMLResponse.
		redirectParentURI = new SiteHTMLResponse().getRespondToURI();

		stagesAndPages.add(Step.METHOD);
		stagesAndPages.add(Step.COMPLETE);
		showNextButton = true;
	}

	@Override
	protected void processRequest() {
		// When no step has been submitted yet, there is nothing to process.
		if (lastStepIsNull()) {
			return;
		} else if (lastStepEquals(Step.METHOD)) {
			String method = request.getParameter("method");
			// A missing method parameter throws NullPointerException here, because equals is
			// called on the parameter.
			if (method.equals("buildings")) {
				// The inventory lists are loaded once but rescanned for every building, so the
				// work grows with buildings times devices.
				List<ComputerShell> computers = ComputerHelper.getComputers();
				List<MobileDeviceShell> mobileDevices = MobileDeviceHelper.getMobileDevices();
				List<Peripheral> peripherals = PeripheralHelper.getPeripherals();

				BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();

				for (Building b : buildingHelper.getBuildings()) {
					Site s = new Site();
					s.setName(b.getName());
					// The site is created before any objects are assigned to it; the boolean
					// returned by create is not consulted.
					s.create(user);

					for (ComputerShell computer : computers) {
						if (computer.getLocationInformation().getBuilding().getID() == b.getID()) {
							// Each matching device is passed to updateSiteForObject with a
							// one-element array holding only the new site.
							SiteHelper.updateSiteForObject(computer, new Site[]{s});
						}
					}

					for (MobileDeviceShell mobileDevice : mobileDevices) {
						if (mobileDevice.getLocationInformation().getBuilding().getID() == b.getID()) {
							SiteHelper.updateSiteForObject(mobileDevice, new Site[]{s});
						}
					}

					for (Peripheral peripheral : peripherals) {
						// The location is read for every peripheral on every building pass.
						PeripheralHelper.readLocation(peripheral);
						if (peripheral.getLocationInformation().getBuilding().getID() == b.getID()) {
							SiteHelper.updateSiteForObject(peripheral, new Site[]{s});
						}
					}

					// add the site to this user's scope
					if (user.getAccessLevel() == Account.FULL_ACCESS && SiteHelper.isSiteAware()) {
						// Copies the account's existing privileges to the new site when the
						// account has full access and SiteHelper reports sites in use.
						user.addPrivilegesForSite(s.getID(), user.getPrivileges());
					}
				}
			} else if (method.equals("departments")) {
				// Same flow as for buildings, but matching on each object's department.
				List<ComputerShell> computers = ComputerHelper.getComputers();
				List<MobileDeviceShell> mobileDevices = MobileDeviceHelper.getMobileDevices();
				List<Peripheral> peripherals = PeripheralHelper.getPeripherals();
				DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();

				for (Department d : departmentHelper.getDepartments()) {
					Site s = new Site();
					s.setName(d.getName());
					s.create(user);

					for (ComputerShell computer : computers) {
						if (computer.getLocationInformation().getDepartment().getID() == d.getID()) {
							SiteHelper.updateSiteForObject(computer, new Site[]{s});
						}
					}
					for (MobileDeviceShell mobileDevice : mobileDevices) {
						if (mobileDevice.getLocationInformation().getDepartment().getID() == d.getID()) {
							SiteHelper.updateSiteForObject(mobileDevice, new Site[]{s});
						}
					}

					for (Peripheral peripheral : peripherals) {
						PeripheralHelper.readLocation(peripheral);
						if (peripheral.getLocationInformation().getDepartment().getID() == d.getID()) {
							SiteHelper.updateSiteForObject(peripheral, new Site[]{s});
						}
					}

					// add the site to this user's scope
					if (user.getAccessLevel() == Account.FULL_ACCESS && SiteHelper.isSiteAware()) {
						user.addPrivilegesForSite(s.getID(), user.getPrivileges());
					}
				}
			} else {
				try {
					// method = manually
					response.sendRedirect(new SiteHTMLResponse().getRespondToURI() + "?id=-1&o=c");
					// Flags that the redirect already wrote the response; any exception from
					// sendRedirect is swallowed.
					responseAlreadyWritten = true;
				} catch (Exception e) {
				}
			}

			// After any method, including the manual redirect, only the Done button remains and
			// the wizard advances to COMPLETE.
			showNextButton = false;
			showBackButton = false;
			showCancelButton = false;
			showDoneButton = true;

			setNextStep(Step.COMPLETE);
		}
	}

	/**
	 * Checks to determine if the site assistant is appropriate to be run.
	 */
	@Override
	protected boolean assistantCanBeRun() {

		BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
		DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
		// True only when sites are not yet in use and at least one building or department exists.
		if ((!SiteHelper.isSiteAware()) && (!buildingHelper.getBuildings().isEmpty() || !departmentHelper.getDepartments().isEmpty())) {
			return true;
		} else {
			return false;
		}
	}

	public static InputField.SelectOptions getServerTypeChoices() {
		InputField.SelectOptions options = new InputField.SelectOptions();

		// The manual option is always offered; the other two appear only when their source list is
		// non-empty, and their values match the strings processRequest compares against.
		options.addOption("manually", "Add sites manually");
		BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
		DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
		if (!buildingHelper.getBuildings().isEmpty()) {
			options.addOption("buildings", "Create sites from buildings");
		}
		if (!departmentHelper.getDepartments().isEmpty()) {
			options.addOption("departments", "Create sites from departments");
		}

		return options;
	}
}

package com.pelreren.jss.server.initialization;

import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.PasswordValidator;
import com.pelreren.jss.objects.system.activationcode.ActivationCode;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHTMLResponse;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeInterface;
import com.pelreren.jss.objects.user.Account;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The assistant of the first start (setupAssistant.html), which InitializeServerThread shows while
 * no account exists: the activation code of the organization, then the first account, an
 * administrator with full access. Both are saved at the end, the activation code first; the
 * browser then goes to the login page.
 * 
 * The activation code is checked as on the activation code page: a code that its validator does
 * not accept, or that has expired, is refused and the assistant stays on that step.
 */
public class SetupAssistant extends Assistant<Account>
{
	/**
	 * Log output for the assistant; the only info entry is written after the account is created.
	 */
	private static final Logger jamfLog = Logger.getLogger(SetupAssistant.class);

	public static final String FIELD_INSTITUTION_NAME = ActivationCodeHTMLResponse.FIELD_INSTITUTION_NAME;
	public static final String FIELD_ACTIVATION_CODE = ActivationCodeHTMLResponse.FIELD_ACTIVATION_CODE;
	/**
	 * Account fields are plain names, unlike the activation code fields, which share their names
	 * with the activation code page.
	 */
	public static final String FIELD_USERNAME = "FIELD_USERNAME";
	public static final String FIELD_PASSWORD = "FIELD_PASSWORD";

	/** The activation code entered, kept in the session until the account step saves it. */
	public static final String SESSION_ACTIVATION_CODE = "setupAssistantActivationCode";

	private enum Step implements Assistant.AssistantStep
	{
		ACTIVATION_CODE("setupAssistantActivationCode.jsp", "STAGE_ACTIVATION_CODE"),
		ACCOUNT("setupAssistantAccount.jsp", "STAGE_ACCOUNT");

		private final String jsp;
		private final String stageIdentifier;

		Step(String jsp, String stageIdentifier)
		{
			this.jsp = jsp;
			this.stageIdentifier = stageIdentifier;
		}

		@Override
		public String getJsp()
		{
			return jsp;
		}

		@Override
		public String getStageIdentifier()
		{
			return stageIdentifier;
		}
	}

	public SetupAssistant()
	{
		respondToURI = "setupAssistant.html";
		redirectParentURI = "index.html";
		pageTitle = "Setup Assistant";
		showSideNavigation = false;
		showCancelButton = false;
		showNextButton = true;
		setTargetObject(new Account());
		stagesAndPages.add(Step.ACTIVATION_CODE);
		stagesAndPages.add(Step.ACCOUNT);
	}

	/**
	 * The setup user of the session holds no privileges: the assistant may be run by anyone, but
	 * only as long as no account exists.
	 */
	@Override
	protected boolean isPrivileged(Account user)
	{
		// The user argument is not consulted. Once setup reports done, this returns false for
		// everyone.
		return !InitializeServerThread.jamfSetupDone();
	}

	@Override
	protected void processRequest()
	{
		// No step has been submitted yet, so nothing is read or checked.
		if (lastStepIsNull())
		{
			return;
		}

		if (USER_ACTION_BACK.equals(userAction))
		{
			// The entered code comes back from the session so the first step is filled in again;
			// the account fields are not restored.
			setNextStep(Step.ACTIVATION_CODE);
			request.setAttribute(FIELD_ACTIVATION_CODE, session.getAttribute(SESSION_ACTIVATION_CODE));
			return;
		}

		if (lastStepEquals(Step.ACTIVATION_CODE))
		{
			ActivationCode code = new ActivationCode();
			code.setInstitutionName(StringUtils.trimToEmpty(request.getParameter(FIELD_INSTITUTION_NAME)));
			code.setActivationCode(StringUtils.trimToEmpty(request.getParameter(FIELD_ACTIVATION_CODE)));
			// Stored even when rejected, so Back can refill it. save() checks it again, so a
			// rejected code is never saved.
			session.setAttribute(SESSION_ACTIVATION_CODE, code);
			request.setAttribute(FIELD_ACTIVATION_CODE, code);

			if (isActivationCodeAccepted(code))
			{
				// Back is offered only once a code has been accepted.
				showBackButton = true;
				setNextStep(Step.ACCOUNT);
			}
			else
			{
				setNextStep(Step.ACTIVATION_CODE);
			}
		}
		else if (lastStepEquals(Step.ACCOUNT))
		{
			showBackButton = true;
			// Default to staying on this step, so any failure shows the account page again with
			// its errors.
			setNextStep(Step.ACCOUNT);
			// Short-circuit: nothing, not even the activation code, is saved unless the account
			// fields are valid.
			if (readAccount() && save())
			{
				try
				{
					response.sendRedirect(redirectParentURI);
				}
				catch (Exception e)
				{
					jamfLog.error("Exception redirecting: " + e.toString());
				}
				// Set whether or not the redirect succeeded; a failure is only logged.
				responseAlreadyWritten = true;
			}
		}
	}

	/**
	 * The checks of the activation code page: an organization name, and a code that its validator
	 * takes, that has not expired and has no problems. Every error found is added to the request.
	 */
	private boolean isActivationCodeAccepted(ActivationCode code)
	{
		// No early return, so the organization error and the code error are both reported in one
		// pass.
		boolean ok = true;
		if (StringUtils.isBlank(code.getInstitutionName()))
		{
			ok = false;
			addErrorToRequest(FIELD_INSTITUTION_NAME, "");
		}

		ActivationCodeInterface acValidator = code.getACValidator();
		if (acValidator == null)
		{
			ok = false;
			addErrorToRequest(FIELD_ACTIVATION_CODE, "Activation code is invalid");
		}
		else if (acValidator.hasExpired())
		{
			ok = false;
			addErrorToRequest(FIELD_ACTIVATION_CODE, "Activation code is expired");
		}
		else if (!acValidator.getProblems().equals(""))
		{
			ok = false;
			addErrorToRequest(FIELD_ACTIVATION_CODE, acValidator.getProblems());
		}
		return ok;
	}

	/**
	 * Reads the first account from the request: a user name and a password, entered twice and
	 * checked against the password policy. The account is an administrator with full access.
	 */
	private boolean readAccount()
	{
		boolean ok = true;
		Account account = getTargetObject();

		account.setName(StringUtils.trimToEmpty(request.getParameter(FIELD_USERNAME)));
		if (account.getName().equals(""))
		{
			ok = false;
			addErrorToRequest(FIELD_USERNAME, "");
		}

		// Not trimmed, unlike the user name, so spaces count as part of the password.
		String password = request.getParameter(FIELD_PASSWORD);
		if (StringUtils.isBlank(password))
		{
			ok = false;
			addErrorToRequest(FIELD_PASSWORD, "");
		}
		else if (!password.equals(request.getParameter(FIELD_PASSWORD + "Verify")))
		{
			ok = false;
			addErrorToRequest(FIELD_PASSWORD, "Did not match");
		}
		else if (new PasswordValidator<Account>(request, account, userAction).validatePassword(password, FIELD_PASSWORD, null, null))
		{
			account.setNewPassword(password);
		}
		else
		{
			// No error is added here; only the validator reports why the password failed.
			ok = false;
		}

		// Set even when reading failed, so the target always carries full administrator rights.
		account.setAccessLevel(Account.FULL_ACCESS);
		account.setPrivilegeLevel(Account.ADMINISTRATOR);
		account.setAccountStatus(Account.AccountStatus.Enabled);
		return ok;
	}

	/**
	 * Saves the activation code of the session, checked once more, and then the account.
	 */
	private boolean save()
	{
		// Null when this session never passed the first step.
		ActivationCode code = (ActivationCode) session.getAttribute(SESSION_ACTIVATION_CODE);
		if (code == null || !isActivationCodeAccepted(code))
		{
			request.setAttribute(FIELD_ACTIVATION_CODE, code);
			// Back is hidden because the assistant has returned to the first step.
			showBackButton = false;
			setNextStep(Step.ACTIVATION_CODE);
			return false;
		}

		// The code is saved before the account. If the account then fails, the code stays saved
		// and is saved again on retry.
		if (!code.update(user))
		{
			addErrorToRequest(FIELD_ACTIVATION_CODE, "The activation code could not be saved");
			return false;
		}
		new ActivationCodeHelper().refresh();

		if (!getTargetObject().create(user))
		{
			addErrorToRequest(FIELD_USERNAME, "The account could not be saved");
			return false;
		}
		jamfLog.info("Setup complete: created the account " + getTargetObject().getName());

		// Removed only on success, so a failed account save can be retried without entering the
		// code again.
		session.removeAttribute(SESSION_ACTIVATION_CODE);
		return true;
	}
}

/*
 * Groups a user's VPP licenses by the admin account that owns them. For each such account, it
 * labels every one of the user's mobile devices and computers by whether its iTunes store account
 * hash matches the user's VPP user account for that admin account. The constructor walks the
 * licenses once, looks each account up by ID and builds an AdminAccountInfo the first time an
 * account appears. That inner class reads the outer user, so it only exists inside a helper.
 * Accounts are kept in a TreeMap ordered by name ignoring case, then ID, so getAdminAccountInfo
 * returns them in that order.
 */
package com.pelreren.jss.objects.users.frontendhelper;

import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.StringUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.bouncycastle.util.Arrays;

public class UserLicensesHelper
{
	private static Logger jamfLog = Logger.getLogger(UserLicensesHelper.class);
	
	/**
	 * The comparator, not equals, decides which keys count as one account: two accounts with the
	 * same name but different IDs get separate entries.
	 */
	private TreeMap<VPPAdminAccount, AdminAccountInfo> adminAccounts;
	private User user;
	
	public UserLicensesHelper(User user) {
		
		this.user = user;
		
		adminAccounts = new TreeMap<VPPAdminAccount, UserLicensesHelper.AdminAccountInfo>(getAdminAccountComparator());
		
		Map<Integer, VPPAdminAccount> accounts = VPPAdminAccountHelper.getVppAdminAccountsByID();
		
		List<VPPAssociatedLicense> licenses = user.getVppLicenses();
		for (VPPAssociatedLicense license : licenses) {
			// An error on one license is logged and skipped so the remaining licenses are still
			// grouped.
			try {
				VPPAdminAccount account = accounts.get(license.getAdminAccountID());
				if (account != null) {
					AdminAccountInfo accountInfo = adminAccounts.get(account);
					// The first license for an account creates its info, which computes the device
					// hash matches once for that account.
					if (accountInfo == null) {
						accountInfo = new AdminAccountInfo(account);
						adminAccounts.put(account, accountInfo);
					}

					accountInfo.addLicenses(license);
				}
				else {
					jamfLog.warn("Unable to find VPP admin account for license \"" + license.getName() + "\"");
				}
			}
			catch (Exception e) {
				jamfLog.error("Error attempting to display \"" + license.getName() + "\"", e);
			}
		}
	}
	
	public Collection<AdminAccountInfo> getAdminAccountInfo() {
		return adminAccounts.values();
	}
	
	public class AdminAccountInfo
	{
		private VPPAdminAccount account;
		private VPPUserAccount userAccount;
		private List<VPPAssociatedLicense> licenses;
		private List<DeviceHashMatcher> devices;
		
		public AdminAccountInfo(VPPAdminAccount account) {
			this.account = account;
			licenses = new LinkedList<VPPAssociatedLicense>();
			userAccount = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(user.getID(), account.getID());
			// Must follow the userAccount lookup, since each match compares device hashes against
			// that account's hash.
			devices = calculateHashMatches();
		}
		
		private List<DeviceHashMatcher> calculateHashMatches() {
			List<DeviceHashMatcher> output = new LinkedList<UserLicensesHelper.DeviceHashMatcher>();
			for (MobileDevice md : user.getMobileDevices()) {
				output.add(new DeviceHashMatcher(md, getMatchResult(md.getiTunesStoreAccountHash())));
			}
			for (Computer c : user.getComputers()) {
				output.add(new DeviceHashMatcher(c, getMatchResult(c.getiTunesStoreAccountHash())));
			}
			return output;
		}
		
		/**
		 * Returns a display label: N/A when the device has no hash, Pending when the VPP user
		 * account has none yet, True or False from the comparison, and ? if comparing throws.
		 */
		private String getMatchResult(String hash) {
			if (StringUtils.isBlank(hash))
				return "N/A";
			if (StringUtils.isBlank(userAccount.getItunesAccountHash()))
				return "Pending";
			
			try {
				// Text equality is tried first; otherwise both sides are base64-decoded and
				// compared as bytes. Strings that differ as text but decode to the same bytes
				// still match, and a decode failure yields ?.
				boolean matches = StringUtils.equals(userAccount.getItunesAccountHash(), hash);
				if (!matches) {
					byte[] vppHash = EncodingUtils.base64Decode(userAccount.getItunesAccountHash());
					byte[] deviceHash = EncodingUtils.base64Decode(hash);
					matches = Arrays.areEqual(vppHash, deviceHash);
				}
				
				if (!matches)
					return "False";
				else
					return "True";
			}
			catch (Exception e) {
				jamfLog.warn("Unable to compare VPP user accounts", e);
				return "?";
			}
		}
		
		public void addLicenses(VPPAssociatedLicense license) {
			licenses.add(license);
		}
		
		public String getSideTabDescription() {
			// For example, three grouped licenses give "3 Content Assigned".
			return licenses.size() + " Content Assigned";
		}
		
		public String getSideTableLable() {
			return account.getName();
		}
		
		public String getName() {
			return account.getName();
		}
		
		public List<DeviceHashMatcher> getHashMatches() {
			return devices;
		}
		
		public List<VPPAssociatedLicense> getLicenses() {
			return licenses;
		}
		
		public String getUID() {
			return account.getUID();
		}
	}
	
	public static class DeviceHashMatcher
	{
		private ManagementShell device;
		private String matchDisplay;
		
		public DeviceHashMatcher(ManagementShell device, String matchDisplay)
		{
			super();
			this.device = device;
			this.matchDisplay = matchDisplay;
		}
		
		public ManagementShell getDevice() {
			return device;
		}
		
		public String getMatchDisplay() {
			return matchDisplay;
		}
	}

	/**
	 * Sorts null accounts and null names first and treats equal accounts as 0, then orders by name
	 * ignoring case with ID breaking ties, so "Alpha" with ID 7 sorts before "alpha" with ID 9.
	 */
	private static Comparator<VPPAdminAccount> getAdminAccountComparator() {
		return new Comparator<VPPAdminAccount>() {
			
			@Override
			public int compare(VPPAdminAccount o1, VPPAdminAccount o2) {
				if (o1 == o2)
					return 0;
				if (o1 == null)
					return -1;
				if (o2 == null)
					return 1;
				if (o1.equals(o2))
					return 0;
				
				if (o1.getName() == null)
					return -1;
				if (o2.getName() == null)
					return 1;
				
				int nameComparator = o1.getName().compareToIgnoreCase(o2.getName());
				if (nameComparator == 0)
					return Integer.valueOf(o1.getID()).compareTo(o2.getID());
				else
					return nameComparator;
			}
		};
	}
}

/*
 * Stores, looks up and signs in user accounts kept in the users table and its role and
 * group-membership side tables. A login is checked against a stored salted hash or against an LDAP
 * server. Reads build Account objects from result rows, then readPrivileges attaches privileges
 * from groups or custom roles and readSitePrivileges maps them onto sites, while readPreferences
 * loads per-user display settings. Every login outcome goes through createLoginEvent, which writes
 * both a log line and a jss_access_logs row. Password changes, reset tokens and lockouts all
 * rewrite columns of one users row, so create must insert that row before update fills it.
 */
package com.pelreren.jss.objects.user;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.frontend.HTMLController;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.objects.users.UserContentHTMLResponse;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.LocalizationUtils;
import com.pelreren.jss.utils.SecurityUtils;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.TimeZoneUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.EncoderConstants;

/**
 * Most static lookups follow one pattern: getUsers loads every row ordered by username, and the
 * caller filters in memory, so each lookup costs a full table read.
 */
public class AccountHelper extends CRUDHelper<Account> {

    /**
     * General error and debug logger. Failures in this class are logged and swallowed, and the
     * method then returns false, null or a partial list instead of throwing.
     */
    private static final Logger jamfLog = Logger.getLogger(AccountHelper.class);
    /**
     * Separate named logger for the one-line login audit entries built by createLoginEvent, so
     * they can be routed apart from the general log.
     */
    private static final Logger loginLogger = Logger.getLogger("com.pelreren.jss.objects.user.failed");
    /**
     * Number of extra SHA-512 rounds in getHash. The count is not stored with the digest, so
     * changing it makes every existing digest fail validatePassword.
     */
    private static final int ITERATION_NUMBER = 1000;

    /**
     * Outcome of a login attempt. The status text is what createLoginEvent writes both to the
     * audit log and to the status column.
     */
    public enum LoginStatus {
        SUCCESSFUL("Successful Login"),
        FAILED("Failed Login"),
        LOCKED_OUT("Locked Account"),
        NOT_AUTHORIZED("Unauthorized");

        String status;

        LoginStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }


    /**
     * Gives the base helper a blank Account as its prototype object.
     */
    public AccountHelper() {
        super(new Account());
    }

    @Override
    public boolean create(Account user) {

        PreparedStatement ps = null;

        try {

            // The empty column and value lists make the database fill every column with its
            // default; only the new id matters here.
            String sql = "INSERT INTO users () VALUES ()";
            ps = DataSource.prepareStatementForAutoID(sql);
            // The id must be set on the Account before update runs, because every update statement
            // is keyed on it.
            user.setID(DataSource.executeInsertAndReturnAutoID(ps));

            if (!update(user)) {
                delete(user);
                return false;
            }

        } catch (Exception e) {

            jamfLog.error(e, e);
            return false;

        } finally {

            DataSource.closeStatement(ps);

        }


        return true;
    }


    /**
     * Loads one account by primary key and returns null when no row matches or the query throws.
     * Privileges are attached only after the result set is closed, because readPrivileges runs
     * queries of its own.
     */
    @Override
    protected Account read(
            int id) {

        Account user = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String sql = "SELECT * FROM users WHERE user_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);


            rs = DataSource.executeQuery(ps);

            // user_id is expected to match at most one row; if several came back, the last one
            // read would win.
            while (rs.next()) {
                user = new Account(rs);
            }

        } catch (Exception e) {

            jamfLog.error(e, e);

        } finally {

            DataSource.closeResultSet(ps, rs);

        }

        if (user != null) {
            AccountHelper.readPrivileges(user);
        }


        return user;
    }


    /**
     * Writes the account's scalar columns, then replaces its roles and group memberships by
     * deleting and re-inserting them, so the stored sets end up equal to the Account's lists. A
     * non-empty new password is hashed and stored first through updatePassword with clearResetFlag
     * false. The main UPDATE then writes the in-memory change-password flag over the value
     * updatePassword stored. After success the account group cache is rebuilt through
     * AccountGroupHelper.refresh.
     */
    @Override
    public boolean update(Account user) {

        PreparedStatement ps = null;

        try {

            // getNewPassword must not be null. An empty string means the password is left
            // unchanged.
            if (!user.getNewPassword().equals("")) {
                //Update password
                updatePassword(user, user.getNewPassword(), false);
            }

            String sql = "UPDATE users" +
                    " SET username=?, realname=?, email=?, phone=?, ldap_server_id=?, distinguished_name=?," +
                    " site_id=?, access_level_type=?, privilege_level_type=?, change_password_on_next_login=?," +
                    " account_status=?, failed_login_attempts=? " +
                    " WHERE user_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setString(1, user.getName());
            ps.setString(2, user.getRealname());
            ps.setString(3, user.getEmail());
            ps.setString(4, user.getPhone());
            ps.setInt(5, user.getLdapServerID());
            ps.setString(6, user.getDN());
            ps.setInt(7, user.getCurrentSiteID());
            ps.setInt(8, user.getAccessLevel().getCode());
            ps.setInt(9, user.getPrivilegeLevel().getCode());
            ps.setInt(10, user.isChangePasswordAtNextLogin() ? 1 : 0);
            ps.setInt(11, user.getAccountStatus().getCode());
            // Saving through this path always sets the failed-attempt counter back to zero.
            ps.setInt(12, 0);
            ps.setInt(13, user.getID());
            DataSource.execute(ps);

            // Old roles are removed before the new ones are inserted, so an empty privilege list
            // leaves the account with no role rows.
            sql = "DELETE FROM user_roles WHERE user_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, user.getID());
            DataSource.execute(ps);

            sql = "INSERT INTO user_roles (user_id, privilege) VALUES(?, ?)";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, user.getID());
            // One prepared statement is reused for the batch: only the privilege parameter changes
            // per entry, and the user id bound above stays set.
            for (Privilege privilege : user.getPrivileges()) {
                ps.setString(2, privilege.getPrivilege());
                ps.addBatch();
            }
            DataSource.executeBatch(ps);

            // Group memberships follow the same delete-then-batch-insert pattern as roles.
            sql = "DELETE FROM user_group_memberships WHERE user_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, user.getID());
            DataSource.execute(ps);

            sql = "INSERT INTO user_group_memberships (user_id, group_id) VALUES(?, ?)";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, user.getID());
            for (int groupID : user.getGroupMembershipIDs()) {
                ps.setInt(2, groupID);
                ps.addBatch();
            }
            DataSource.executeBatch(ps);


        } catch (Exception e) {

            jamfLog.error(e, e);
            return false;

        } finally {

            DataSource.closeStatement(ps);

        }

        // Reached only when every statement succeeded; on an exception the method returns false
        // before the refresh.
        new AccountGroupHelper().refresh();

        return true;
    }


    /**
     * Removes the users row, then its role rows, then its membership rows, each keyed by user_id.
     * An exception partway through returns false, and the later deletes do not run.
     */
    @Override
    public boolean delete(Account user) {

        PreparedStatement ps = null;

        try {

            String sql = "DELETE FROM users WHERE user_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, user.getID());
            DataSource.execute(ps);

            sql = "DELETE FROM user_roles WHERE user_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, user.getID());
            DataSource.execute(ps);

            sql = "DELETE FROM user_group_memberships WHERE user_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, user.getID());
            DataSource.execute(ps);

        } catch (Exception e) {

            jamfLog.error(e, e);
            return false;

        } finally {

            DataSource.closeStatement(ps);

        }

        new AccountGroupHelper().refresh();

        return true;
    }


    /**
     * Returns every account ordered by username, with no privileges or preferences attached;
     * callers that need them call readPrivileges on the entries they keep. On a query error the
     * rows read so far are returned, which may be an empty list.
     */
    public static List<Account> getUsers() {

        List<Account> users = new ArrayList<Account>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String sql = "SELECT * FROM users ORDER BY username ";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                users.add(new Account(rs));
            }

        } catch (Exception e) {

            jamfLog.error(e, e);
            return users;

        } finally {

            DataSource.closeResultSet(ps, rs);

        }

        return users;
    }


    /**
     * Lists the accounts that reference the given object. Only an LDAPServer dependency is
     * matched, by ldap_server_id; any other type yields an empty list.
     */
    @Override
    public List<Account> getDependsOn(CRUDObject dependency) {

        List<Account> accounts = new ArrayList<Account>();

        if (dependency instanceof LDAPServer) {
            accounts.addAll(getUsersByServer(dependency.getID()));
        }

        return accounts;
    }


    /**
     * Same as getUsers, but filtered in SQL by ldap_server_id. Privileges are not read.
     */
    private static List<Account> getUsersByServer(
            int serverID) {

        List<Account> users = new ArrayList<Account>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String sql = "SELECT * FROM users WHERE ldap_server_id = ? ORDER BY username ";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, serverID);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                users.add(new Account(rs));
            }

        } catch (Exception e) {

            jamfLog.error(e, e);
            return users;

        } finally {

            DataSource.closeResultSet(ps, rs);

        }

        return users;
    }


    /**
     * Returns true when a user_preferences row pairs this username with the event's preference key
     * under the name webNotification. Returns false when there is no such row or on an
     * SQLException.
     */
    public static boolean isWebNotificationEventEnabledForAccount(Account account, UserNotifications.UserNotificationEvent event) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String sql = "SELECT username from user_preferences WHERE key_pair_name=? AND key_pair_value=? AND username=?";

            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, "webNotification");
            ps.setString(2, event.getPreferenceKey());
            ps.setString(3, account.getName());

            rs = DataSource.executeQuery(ps);

            return rs.next();

        } catch (SQLException e) {
            jamfLog.error(e, e);
            return false;

        } finally {

            DataSource.closeResultSet(ps, rs);
        }
    }


    /**
     * Collects the distinct usernames that chose email notification for the event, then keeps the
     * accounts from getUsers whose names are in that list, reading privileges for each. Names are
     * compared exactly, with case, through List.contains. If the preference query fails, the name
     * list stays empty and no accounts are returned.
     */
    public static List<Account> getUsersForNotificationEvent(
            UserNotifications.UserNotificationEvent event) {

        List<Account> output = new LinkedList<Account>();

        List<String> usernamesWithNotification = new LinkedList<String>();

        PreparedStatement ps = null;
        ResultSet rs = null;


        try {

            String sql = "SELECT DISTINCT(username) from user_preferences WHERE key_pair_name=? AND key_pair_value=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, "emailNotification");
            ps.setString(2, event.getPreferenceKey());
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                usernamesWithNotification.add(rs.getString(1));
            }

        } catch (Exception e) {

            jamfLog.error(e, e);

        } finally {

            DataSource.closeResultSet(ps, rs);
        }

        // contains on a LinkedList is a linear scan, so this loop makes one comparison per user
        // per subscribed name.
        for (Account u : getUsers()) {
            if (usernamesWithNotification.contains(u.getName())) {
                readPrivileges(u);
                output.add(u);
            }
        }

        return output;
    }


    /**
     * Returns the users who can see/act with regard to the passed-in site.
     *
     * @param s
     */
    public static List<Account> getUsersForSite(
            Site s) {
        // A full-access account is included for every site. Any other account is included only
        // when its stored current site id equals the site's id: an account on site 3 is returned
        // for site 3 but not for site 4.
        List<Account> output = new LinkedList<Account>();

        for (Account u : getUsers()) {
            if (u.getAccessLevel() == Account.FULL_ACCESS ||
                    u.getCurrentSiteID() == s.getID()) {
                readPrivileges(u);
                output.add(u);
            }
        }

        return output;
    }


    /**
     * Linear search over all users. The first id match wins and gets its privileges read; null is
     * returned when nothing matches.
     */
    public static Account getUserByID(
            int id) {

        List<Account> users = getUsers();
        Account user = null;
        for (Account u : users) {
            if (u.getID() == id) {
                user = u;
                break;
            }
        }

        if (user != null) {
            AccountHelper.readPrivileges(user);
        }

        return user;
    }


    /**
     * A string that Integer.parseInt rejects, including null, is swallowed here and yields null
     * rather than an exception.
     */
    public static Account getUserByID(
            String stringID) {

        List<Account> users = getUsers();
        Account user = null;

        try {
            int id = Integer.parseInt(stringID);

            for (Account u : users) {
                if (u.getID() == id) {
                    user = u;
                    break;
                }
            }

        } catch (Exception e) {

        }

        if (user != null) {
            AccountHelper.readPrivileges(user);
        }

        return user;
    }


    /**
     * Looks up a JSS account by name without querying LDAP.
     *
     * @param username
     */
    public static Account getUserByName(
            String username) {

        return getUserByName(username, false);
    }


    /**
     * Names are matched ignoring case, so Admin and admin resolve to the same account. When no
     * local account matches and queryLDAP is set, LDAPLookupHelper.authenticateUser is called with
     * only the username. Whatever it returns then gets privileges and the last-used site read,
     * like a local account.
     */
    public static Account getUserByName(
            String username,
            boolean queryLDAP) {

        List<Account> users = getUsers();
        Account user = null;
        for (Account u : users) {
            if (u.getName().equalsIgnoreCase(username)) {
                user = u;
                break;
            }
        }

        if (user == null && queryLDAP) {
            user = LDAPLookupHelper.authenticateUser(username);
        }

        if (user != null) {
            AccountHelper.readPrivileges(user);
            AccountHelper.readPreferencesSite(user);
        }

        return user;
    }


    /**
     * Email is matched ignoring case. When several accounts share an address, the first in
     * username order wins.
     */
    public static Account getUserByEmail(
            String email) {

        List<Account> users = getUsers();
        Account user = null;
        for (Account u : users) {
            if (u.getEmail().equalsIgnoreCase(email)) {
                user = u;
                break;
            }
        }

        if (user != null) {
            AccountHelper.readPrivileges(user);
            AccountHelper.readPreferencesSite(user);
        }

        return user;
    }


    /**
     * Authenticates the user held in the session or, failing that, the
     * credentials passed in the request.
     *
     * @param request
     * @param type
     * @param onlyJSSUser
     * @throws com.pelreren.jss.exceptions.authentication.InvalidLoginParameters
     */
    public static Account authenticate(
            HttpServletRequest request,
            UserLoginType type,
            boolean onlyJSSUser) throws InvalidLoginParameters {

        // Check if the user is in the session
        HttpSession session = request.getSession();
        // The session attribute key is the login type's value string, for example user for
        // JSSLogin, so each entry point keeps its own signed-in account in the same session.
        Account user = (Account) session.getAttribute(type.toString());

        // See if the user passed in credentials
        String userString = request.getParameter("username");
        String passwordString = request.getParameter("password");
        String ipAddress = request.getRemoteAddr();

        // If we are not authenticated, and we have passed in credentials
        if (user == null && userString != null && passwordString != null) {

            // Credentials are checked only when the session holds no account for this type; a
            // session hit is returned even when new credentials are also posted.
            user = authenticate(request.getParameter("username"),
                    request.getParameter("password"),
                    ipAddress,
                    type,
                    onlyJSSUser);

            if (user != null) {

                // prevent session fixation
                session = HTMLController.preventSessionFixation(request);
                // The account is stored on the session returned by preventSessionFixation, not on
                // the one fetched above, so the attribute lands in the session that continues.
                user.setLocale(LocalizationUtils.getLocale(request));
                session.setAttribute(type.toString(), user);
            }
        } else if (user == null && userString == null && passwordString == null) {
            // Reached only when no session account exists and both parameters are absent. When
            // just one of them is missing, no branch runs and null is returned without an event.
            createLoginEvent(userString, LoginStatus.FAILED, ipAddress, type);
            throw new InvalidLoginParameters("Username and password can not be null");
        }
        return user;
    }


    /**
     * Signs out one entry point by removing its session attribute; accounts stored under other
     * login types in the same session remain.
     */
    public static void invalidateSessionAccount(
            HttpServletRequest request,
            UserLoginType type) {

        HttpSession session = request.getSession();
        session.removeAttribute(type.toString());
    }


    /**
     * Authenticates the given credentials, including the user's preferences.
     *
     * @param username
     * @param password
     */
    public static Account authenticate(
            String username,
            String password,
            String ipAddress,
            UserLoginType entryPoint,
            boolean authenticateForJssAccessOnly) {
        // Delegates with includeUserPreferences set, so the returned account also carries its
        // display preferences.
        return authenticate(username, password, ipAddress, entryPoint, authenticateForJssAccessOnly, true);
    }


    /**
     * Finds the account holding this reset token only when the token was issued less than fifteen
     * minutes ago, comparing epoch milliseconds: a token issued at 10:00 matches until just before
     * 10:15. updatePassword resets the issue time to 0, which fails this comparison, so a used
     * token no longer matches. Privileges are not read.
     */
    public static Account lookupUserByResetToken(String parameter) {

        Account user = null;
        GregorianCalendar fifteenMinutesAgo = new GregorianCalendar();
        fifteenMinutesAgo.add(Calendar.MINUTE, -15);

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            String sql = "SELECT * FROM users WHERE password_reset_token=? AND password_reset_token_issued_epoch>?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, parameter);
            ps.setLong(2, fifteenMinutesAgo.getTimeInMillis());
            rs = DataSource.executeQuery(ps);

            if (rs.next()) {
                user = new Account(rs);
            }
        } catch (Exception e) {

            jamfLog.error(e, e);
            return user;

        } finally {

            DataSource.closeResultSet(ps, rs);
        }

        return user;
    }


    /**
     * Signs in by username alone, with no password check, status check or failed-attempt counting.
     * On a match it reads privileges and preferences, issues a fresh 32-character alphanumeric
     * session token and records a successful login. It returns null without an event when no row
     * matches.
     */
    public static Account authenticate(
            String username,
            String ipAddress,
            UserLoginType entryPoint) {

        PreparedStatement ps = null;
        ResultSet rs = null;
        Account user = null;

        try {

            String sql = "SELECT * FROM users WHERE username=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, username);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {

                user = new Account(rs);

            }

        } catch (Exception e) {

            jamfLog.error(e, e);

        } finally {

            DataSource.closeResultSet(ps, rs);
        }

        if (user != null) {

            AccountHelper.readPrivileges(user);
            AccountHelper.readPreferences(user);

            user.setSessionToken(ESAPI.randomizer().getRandomString(32, EncoderConstants.CHAR_ALPHANUMERICS));
            createLoginEvent(username, LoginStatus.SUCCESSFUL, ipAddress, entryPoint);
        }

        return user;
    }


    /**
     * Core login path. Blank credentials fail at once. A username found in users is refused when
     * Disabled; otherwise a directory user is checked against its own LDAP server and any other
     * user against the stored salted hash. A username not in users is tried against LDAP in
     * general; when authenticateForJssAccessOnly is set, it must also belong to at least one
     * account group. Each rejection writes one login event, and a success writes SUCCESSFUL and
     * returns the account with a new session token.
     */
    public static Account authenticate(
            String username,
            String password,
            String ipAddress,
            UserLoginType entryPoint,
            boolean authenticateForJssAccessOnly,
            boolean includeUserPreferences) {

        Account user = null;

        // Blank input is rejected here with a FAILED event before any database or LDAP call.
        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {

            AccountHelper.createLoginEvent(username, LoginStatus.FAILED, ipAddress, entryPoint);
            jamfLog.error("Username or password was blank");
            return null;
        }

        // Filled only on the LDAP-only path. It stays empty for accounts found in users, so the
        // group merge further down adds nothing for them.
        List<AccountGroup> memberGroups = new ArrayList<AccountGroup>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        // JDBC LOOK UP

        try {

            String sql = "SELECT * FROM users WHERE username=?";
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setString(1, username);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                user = new Account(rs);
            }

        } catch (Exception e) {

            jamfLog.error(e, e);

        } finally {

            DataSource.closeResultSet(ps, rs);
        }


        if (user != null) {

            // A Disabled account is refused before its password is checked, so a correct password
            // does not unlock it and updateFailedLogin does not run again.
            if (user.getAccountStatus() == Account.AccountStatus.Disabled) {

                AccountHelper.createLoginEvent(username, LoginStatus.LOCKED_OUT, ipAddress, entryPoint);
                user = null;
            } else {

                if (user.isDirectoryUser()) {

                    jamfLog.debug("Authenticating " + username + " via specific LDAP server...");

                    // Directory users are checked against the server id stored on the account, not
                    // against every configured server.
                    if (LDAPLookupHelper.authenticateUser(user.getLdapServerID(), username, password) == null) {
                        AccountHelper.createLoginEvent(username, LoginStatus.FAILED, ipAddress, entryPoint);
                        user = null;
                    }
                } else {

                    jamfLog.debug("Authenticating " + username + " via JSS...");

                    // A correct local password resets failed_login_attempts. A wrong one
                    // increments it and may lock the account in updateFailedLogin.
                    if (validatePassword(user.getPassword(), user.getSalt(), password)) {
                        AccountHelper.updateSuccessfulLogin(user);
                    } else {
                        AccountHelper.createLoginEvent(username, LoginStatus.FAILED, ipAddress, entryPoint);

                        AccountHelper.updateFailedLogin(user);
                        user = null;
                    }
                }

                // Privileges are read only for accounts that passed, so a rejected attempt makes
                // no further queries.
                if (user != null) {

                    AccountHelper.readPrivileges(user);
                }
            }
        }

        // LDAP LOOK UP
        else {

            jamfLog.debug("Authenticating " + username + " via LDAP...");

            // For a user with no users row, LDAP builds the Account; the account groups it belongs
            // to are then looked up from it.
            user = LDAPLookupHelper.authenticateUser(username, password);

            if (user != null) {

                memberGroups.addAll(AccountGroupHelper.getUserGroupsForUser(user));

                // With authenticateForJssAccessOnly false, an LDAP user in no group is still
                // accepted, with no group privileges added.
                if (memberGroups.isEmpty() && authenticateForJssAccessOnly) {

                    AccountHelper.createLoginEvent(username, LoginStatus.NOT_AUTHORIZED, ipAddress, entryPoint);
                    jamfLog.debug("User " + username + " is not a member of any LDAP groups");
                    user = null;

                } else {

                    user.addPrivilegesFromGroups(memberGroups);
                }
            } else {

                AccountHelper.createLoginEvent(username, LoginStatus.FAILED, ipAddress, entryPoint);
            }
        }

        if (user != null) {

            // A group-based account gains the ids of groups matched at login, without duplicating
            // ids it already lists.
            if (user.getAccessLevel() == Account.GROUP_BASED_ACCESS) {

                for (AccountGroup group : memberGroups) {
                    if (!user.getGroupMembershipIDs().contains(group.getID())) {
                        user.getGroupMembershipIDs().add(group.getID());
                    }
                }
            }

            // read preferences because we don't know if this was an
            // LDAP user or local user if user preferences
            // are requested to be read

            if (includeUserPreferences) {
                AccountHelper.readPreferences(user);
            }

            // A new token is generated on every successful login and replaces any token this
            // object held.
            user.setSessionToken(ESAPI.randomizer().getRandomString(32, EncoderConstants.CHAR_ALPHANUMERICS));
        }

        if (user != null) {

            // Exactly one SUCCESSFUL event is written per successful call, after preferences and
            // token are in place.
            AccountHelper.createLoginEvent(username, LoginStatus.SUCCESSFUL, ipAddress, entryPoint);
        }

        return user;
    }


    /**
     * Records one login attempt twice: as a comma-separated key=value line on the login logger and
     * as a jss_access_logs row. A null username is written as empty, and a null entry point as
     * Unknown. A database error is logged and swallowed after the log line has already been
     * written.
     */
    public static void createLoginEvent(
            String username,
            LoginStatus status,
            String ipAddress,
            UserLoginType entryPoint) {

        String entry = "";

        if (username == null) {

            username = "";
        }

        // A name containing a quote or a space is wrapped in quotes so the line still splits into
        // fields, and escapeJava turns an embedded quote into backslash-quote and a newline into a
        // backslash-n, keeping one attempt on one line. For example, the name a b is logged as
        // username="a b".
        if (username.contains("\"") || username.contains(" ")) {

            entry += "username=\"" + StringEscapeUtils.escapeJava(username) + "\", ";
        } else {

            entry += "username=" + StringEscapeUtils.escapeJava(username) + ", ";
        }

        entry += "status=" + StringEscapeUtils.escapeJava(status.getStatus()) + ", ";

        // escapeJava returns null for a null input, so a missing address appears as the text null
        // in this line.
        entry += "ipAddress=" + StringEscapeUtils.escapeJava(ipAddress) + ", ";

        if (entryPoint == null) {
            entry += "entryPoint=" + StringEscapeUtils.escapeJava("Unknown");
        } else {
            entry += "entryPoint=" + StringEscapeUtils.escapeJava(entryPoint.getHumanReadable());
        }

        loginLogger.info(entry);
        PreparedStatement ps = null;

        try {

            String sql = "INSERT INTO jss_access_logs " +
                    "(timestamp_epoch, username, ip_address, entry_point, status) VALUES " +
                    "(?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setLong(1, DateUtils.now());
            // The database row gets the raw username; escaping is needed only for the text log
            // line, and the bound parameter handles quoting.
            ps.setString(2, username);
            ps.setString(3, ipAddress);
            if (entryPoint == null) {
                ps.setString(4, "Unknown");
            } else {
                ps.setString(4, entryPoint.getHumanReadable());
            }
            ps.setString(5, status.getStatus());
            DataSource.execute(ps);

        } catch (Exception e) {

            jamfLog.error(e, e);

        } finally {

            DataSource.closeStatement(ps);

        }
    }


    /**
     * Fills the account's privileges according to its access level. A group-based account gets its
     * membership ids from user_group_memberships; its existing privileges are then cleared and
     * replaced by those of every cached group whose id it lists. A custom-privilege account adds
     * its user_roles rows, and any other privilege level reads nothing here. All branches finish
     * with readSitePrivileges.
     */
    public static void readPrivileges(
            Account user) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        if (user.getAccessLevel() == Account.GROUP_BASED_ACCESS) {

            try {

                String sql = "SELECT group_id FROM user_group_memberships WHERE user_id=?";
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                ps.setInt(1, user.getID());
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {

                    // Ids are appended to the list the account already holds; it is not cleared
                    // first.
                    user.getGroupMembershipIDs().add(rs.getInt("group_id"));
                }

                DataSource.closeResultSet(ps, rs);

            } catch (Exception e) {

                jamfLog.error(e, e);

            } finally {

                DataSource.closeResultSet(ps, rs);
            }

            // Clearing first means the result reflects only the groups whose ids are now in the
            // membership list.
            user.clearPrivileges();

            List<AccountGroup> memberGroups = new ArrayList<AccountGroup>();

            // Groups come from AccountGroupHelper.getUserGroups; a stored id with no matching
            // group contributes nothing.
            for (AccountGroup group : AccountGroupHelper.getUserGroups()) {
                if (user.getGroupMembershipIDs().contains(group.getID())) {
                    memberGroups.add(group);
                }
            }

            if (memberGroups.isEmpty()) {
                jamfLog.debug("User " + user.getName() + " is not a member of any JSS groups");
            }

            user.addPrivilegesFromGroups(memberGroups);
        } else if (user.getPrivilegeLevel() == Account.CUSTOM) {

            try {

                // Rows with a blank privilege name are filtered out in SQL, and the rest are added
                // in name order.
                String sql = "SELECT * FROM user_roles WHERE user_id=? AND privilege<>? ORDER BY privilege";

                ps = DataSource.prepareStatementForExecuteQuery(sql);
                ps.setInt(1, user.getID());
                ps.setString(2, "");
                rs = DataSource.executeQuery(ps);

                while (rs.next()) {
                    user.addPrivilege(new Privilege(rs));
                }

                DataSource.closeResultSet(ps, rs);

            } catch (Exception e) {

                jamfLog.error(e, e);

            } finally {

                DataSource.closeResultSet(ps, rs);
            }
        }

        readSitePrivileges(user);
    }


    /**
     * Reads site privileges needed to be used elsewhere.
     * Group based accounts are left untouched.
     *
     * @param user
     */
    public static void readSitePrivileges(
            Account user) {

        if (user.getAccessLevel() == Account.AccessLevelType.GroupBasedAccess) {

        } else if (user.getAccessLevel() == Account.FULL_ACCESS && SiteHelper.isSiteAware()) {

            // When sites are enabled, a full-access account gets its whole privilege set under the
            // id -1 and again under every site's id, so a lookup for any of those ids finds the
            // same privileges.
            user.addPrivilegesForSite(-1, user.getPrivileges());

            for (Site site : SiteHelper.getSites()) {
                user.addPrivilegesForSite(site.getID(), user.getPrivileges());
            }
        } else {

            // Every other account, including a full-access one when sites are off, gets its
            // privileges only under its current site id; setCurrentSiteID is then reapplied with
            // the false flag.
            user.addPrivilegesForSite(user.getCurrentSiteID(), user.getPrivileges());
            user.setCurrentSiteID(user.getCurrentSiteID(), false);
        }
    }


    /**
     * Updates a user's password.
     * Records the time of the password change.
     * Sets the change password on next login flag to false.
     * Resets the login failure counter.
     * Resets the lockout status to normal.
     *
     * @param newPassword
     */
    public static boolean updatePassword(
            Account user,
            String newPassword) {

        // The two-argument form also clears the in-memory change-password-at-next-login flag.
        return updatePassword(user, newPassword, true);
    }

    /**
     * Hashes the new password with a fresh 8-byte salt from SHA1PRNG, stores the digest and salt
     * as Base64 in users, and appends the same pair to password_history. The same UPDATE
     * re-enables the account, zeroes failed attempts, clears the change-on-next-login column and
     * sets the reset token's issue time to 0, which ends any pending reset. clearResetFlag governs
     * only the in-memory flag.
     */
    public static boolean updatePassword(
            Account user,
            String newPassword,
            boolean clearResetFlag) {

        PreparedStatement ps = null;

        try {

            // A new salt on every change means the same password yields different digests each
            // time; two accounts with the same password also store different values.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            byte bSalt[] = new byte[8];
            random.nextBytes(bSalt);
            byte[] bDigest = getHash(ITERATION_NUMBER, newPassword, bSalt);
            String sDigest = byteToBase64(bDigest);
            String sSalt = byteToBase64(bSalt);

            String sql = "UPDATE users" +
                    " SET password=?, salt=?, last_password_change=?, change_password_on_next_login=?," +
                    " password_reset_token=?, password_reset_token_issued_epoch=?," +
                    " account_status=?, failed_login_attempts=? " +
                    " WHERE user_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setString(1, sDigest);
            ps.setString(2, sSalt);
            ps.setLong(3, DateUtils.now());
            ps.setInt(4, 0);
            ps.setString(5, "");
            ps.setLong(6, 0);
            ps.setInt(7, Account.AccountStatus.Enabled.getCode());
            ps.setInt(8, 0);
            ps.setInt(9, user.getID());
            DataSource.execute(ps);

            sql = "INSERT INTO password_history (user_id, password, salt, date_changed_epoch) VALUES(?, ?, ?, ?) ";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, user.getID());
            ps.setString(2, sDigest);
            ps.setString(3, sSalt);
            ps.setLong(4, DateUtils.now());

            DataSource.execute(ps);


            if (clearResetFlag) {

                user.setChangePasswordAtNextLogin(false);
            }

            // The in-memory fields are changed only after both statements ran; an exception
            // returns false and leaves the object as it was.
            user.setLastPasswordChange(new GregorianCalendar());

            jamfLog.debug("CHANGE MANAGEMENT UPDATE PASSWORD:" + user.getObjectDescription(false));

        } catch (Exception e) {

            jamfLog.error(e, e);
            return false;

        } finally {

            DataSource.closeStatement(ps);

        }

        return true;
    }


    /**
     * Recomputes the digest of the proposed password with the stored salt and the same round count
     * as updatePassword, then compares the byte arrays. Any exception along the way yields false.
     */
    public static boolean validatePassword(
            String digest,
            String salt,
            String proposedPassword) {

        boolean isValid = false;

        try {

            byte[] bDigest = base64ToByte(digest);
            byte[] bSalt = base64ToByte(salt);
            byte[] proposedDigest = getHash(ITERATION_NUMBER, proposedPassword, bSalt);
            isValid = Arrays.equals(proposedDigest, bDigest);

        } catch (Exception e) {
            // exception if password is missing so just return false
        }

        return isValid;
    }


    /**
     * Resets the counter after a correct local password, so the lockout threshold counts only
     * failures since the last successful login.
     */
    private static void updateSuccessfulLogin(
            Account account) {

        PreparedStatement ps = null;

        try {

            String sql = "UPDATE users SET failed_login_attempts=? WHERE user_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, 0);
            ps.setInt(2, account.getID());
            DataSource.execute(ps);

        } catch (Exception e) {

            jamfLog.error(e, e);

        } finally {

            DataSource.closeStatement(ps);

        }
    }


    /**
     * Checks, in order, that the account exists, that the policy allows resets, that a Disabled
     * account may be reset, and that SMTP is configured; each failed check logs and returns false
     * before any token is written. It then stores a 64-character random token with its issue time
     * and sends a link carrying it to that one account. It returns true after the notify call,
     * without checking its outcome.
     */
    public static boolean sendResetPasswordNotification(
            String username) {

        Account account = getUserByName(username);

        if (account == null) {
            jamfLog.error("Cannot send reset email to username: " + username + ". Account not found.");
            return false;
        }

        if (!PasswordPolicyHelper.getPasswordPolicy().isAllowPasswordReset()) {

            jamfLog.error("Cannot send reset email to Account: " + account.getName() + ". Password policy disallows resetting of password.");
            return false;
        }

        if (account.getAccountStatus() == Account.AccountStatus.Disabled && !PasswordPolicyHelper.getPasswordPolicy().isAllowPasswordResetOnLocked()) {
            jamfLog.error("Cannot send reset email to Account: " + account.getName() + ". Password policy disallows resets to locked accounts.");
            return false;
        }

        if (!SMTPServerHelper.isSMTPServerConfigured()) {
            jamfLog.error("Cannot send reset email to Account: " + account.getName() + ". SMTPServer is not enabled or configured.");
            return false;
        }

        // Declared final so the anonymous callback below can put it into the message.
        final String token = SecurityUtils.generateRandomString(64);

        PreparedStatement ps = null;

        try {

            String sql = "UPDATE users SET password_reset_token=?, password_reset_token_issued_epoch=? WHERE user_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setString(1, token);
            ps.setLong(2, DateUtils.now());
            ps.setInt(3, account.getID());
            DataSource.execute(ps);

        } catch (Exception e) {

            jamfLog.error(e, e);
            return false;

        } finally {

            DataSource.closeStatement(ps);

        }


        List<Account> users = new ArrayList<Account>();
        users.add(account);

        UserNotificationService.notify(users, new UserNotificationService.UserNotificationCallback() {

            @Override
            public String getSubject() {
                return "Password Reset for JSS";
            }


            @Override
            public String getMessage() {

                // The link is built when the message is requested, from the configured HTTPS base
                // URL. The endsWith check puts exactly one slash before resetPassword.html,
                // whether or not the base ends in one.
                String https = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();

                String message = "You asked to reset your JSS password. \r\n\r\nReset your password here:\r\n\r\n\t";

                if (https.endsWith("/")) {
                    message += https + "resetPassword.html?token=" + token;
                } else {
                    message += https + "/resetPassword.html?token=" + token;
                }
                return message;

            }

        });

        return true;
    }


    /**
     * Sends up to two notices. The first goes through the JSS_USER_LOCKED_OUT event and carries a
     * link to open the locked account. The second goes only when the locked account has an email
     * address, and tells that account to contact another administrator.
     */
    public static void sendAccountLockoutNotification(
            final Account lockedAccount) {

        UserNotificationService.notify(UserNotifications.UserNotificationEvent.JSS_USER_LOCKED_OUT, new UserNotificationService.UserNotificationCallback() {
            @Override
            public String getSubject() {
                return "JSS Account \"" + lockedAccount.getName() + "\" has been locked";
            }


            @Override
            public String getMessage() {

                String message = "The account \"" + lockedAccount.getName() + "\" exceeded the maximum number of failed log in attempts. \n\n";

                String https = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();

                message += "You can unlock the account here:\r\n\r\n\t";

                if (https.endsWith("/")) {
                    // The unlock link is the account page's respondToURI with the account id and
                    // o=r; the endsWith check leaves exactly one slash after the base URL.
                    message += https + new AccountHTMLResponse().getRespondToURI() + "?id=" + lockedAccount.getID() + "&o=r\r\n\r\n";
                } else {
                    message += https + "/" + new AccountHTMLResponse().getRespondToURI() + "?id=" + lockedAccount.getID() + "&o=r\r\n\r\n";
                }
                return message;

            }
        });

        // getEmail must not be null here. An account without an email address gets no personal
        // notice.
        if (!lockedAccount.getEmail().equals("")) {
            List<Account> users = new ArrayList<Account>();
            users.add(lockedAccount);

            UserNotificationService.notify(
                    users, new UserNotificationService.UserNotificationCallback() {
                        @Override
                        public String getSubject() {
                            return "Your JSS account has been locked";
                        }


                        @Override
                        public String getMessage() {

                            String message = "The account \"" + lockedAccount.getName() + "\" exceeded the maximum number of failed log in attempts. \n\nContact another administrator of the JSS to regain access.";
                            return message;
                        }
                    });
        }
    }


    /**
     * Adds one to failed_login_attempts in SQL and rewrites the account status. The lock triggers
     * when this attempt reaches a positive policy limit: with a limit of 3 and 2 earlier failures,
     * 2 + 1 >= 3 locks the account and sends the lockout notices. A limit of 0 turns lockout off.
     * An account that is already Disabled stays Disabled and sends no second notice.
     */
    private static void updateFailedLogin(
            Account account) {

        PreparedStatement ps = null;

        // Starting from the current status keeps a locked account locked, since the status column
        // is rewritten on every failure.
        boolean lockAccount = (account.getAccountStatus() == Account.AccountStatus.Disabled);

        if (PasswordPolicyHelper.getPasswordPolicy().getLockOutAfterAttempts() > 0 && !lockAccount &&
                (account.getFailedLoginAttempts() + 1 >= PasswordPolicyHelper.getPasswordPolicy().getLockOutAfterAttempts())) {
            jamfLog.warn("Locking out account: " + account.getName() + ". " + (account.getFailedLoginAttempts() + 1) + " failed login attempts.");
            sendAccountLockoutNotification(account);
            lockAccount = true;
        }

        try {

            String sql = "UPDATE users SET failed_login_attempts=failed_login_attempts + 1, account_status=? WHERE user_id=?";
            ps = DataSource.prepareStatementForExecute(sql);
            // The status comes from the in-memory account read at login, while the counter
            // increments the stored value.
            ps.setInt(1, (lockAccount ? Account.AccountStatus.Disabled.getCode() : Account.AccountStatus.Enabled.getCode()));
            ps.setInt(2, account.getID());
            DataSource.execute(ps);

        } catch (Exception e) {

            jamfLog.error(e, e);

        } finally {

            DataSource.closeStatement(ps);

        }
    }


    /**
     * Thin wrapper over commons-codec Base64, used with byteToBase64 for the stored digest and
     * salt.
     */
    private static byte[] base64ToByte(
            String data) throws IOException {

        return Base64.decodeBase64(data);
    }


    private static String byteToBase64(
            byte[] data) {

        return Base64.encodeBase64String(data);
    }


    /**
     * Computes SHA-512 over the salt followed by the UTF-8 password bytes, then hashes that
     * 64-byte result iterationNb more times; with ITERATION_NUMBER at 1000, that is 1001 digests
     * in all. Salt, encoding and round count must be the same in updatePassword and
     * validatePassword for stored digests to verify.
     */
    private static byte[] getHash(
            int iterationNb,
            String password,
            byte[] salt) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        digest.reset();
        digest.update(salt);
        byte[] input = digest.digest(password.getBytes("UTF-8"));

        for (int i = 0; i < iterationNb; i++) {
            // reset before each round clears the digest state, so each round covers only the
            // previous output.
            digest.reset();
            input = digest.digest(input);
        }

        return input;
    }


    /**
     * Returns true when an account with a different id already uses the name, ignoring case. The
     * account's own row is not a conflict, so renaming an account to another capitalization of its
     * own name passes.
     */
    public static boolean nameExists(
            Account user) {

        for (Account existingUser : getUsers()) {
            if (existingUser.getName().equalsIgnoreCase(user.getName()) &&
                    existingUser.getID() != user.getID()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Entry points a login can come through. toString returns the value used as the session
     * attribute key in authenticate, and getHumanReadable is the text written as the entry point
     * in the access logs.
     */
    public enum UserLoginType {

        JSSLogin("user", "JSS"),
        Enrollment("enrollmentUser", "Enroll"),
        OSXEnrollLogin("osxEnrollmentUser", "Enroll (OS X)"),
        iOSEnrollLogin("mdmUser", "Enroll (iOS)"),
        AndroidEnrollLogin("androidEnrollmentUser", "Enroll (Android)"),
        OSXSelfService("selfServiceUser", "Self Service (OS X)"),
        IOSSelfService("iosselfserviceuser", "Self Service (iOS)"),
        VPPInvitation("vppUser", "VPP Invitation"),
        CasperFocus("casperFocus", "Casper Focus"),
        ChangePassword("changePassword", "JSS (Change Password)"),
        API("api", "JSS (API)"),
        LEGACYCLIENTCOMMUNICATION("legacyclientcomm", "Casper Suite Application"),
        SSO("sso", "Single Sign On");

        private String value;
        private String humanReadable;

        UserLoginType(String value, String humanReadable) {
            this.value = value;
            this.humanReadable = humanReadable;
        }

        @Override
        public String toString() {
            return this.value;
        }

        public String getHumanReadable() {
            return humanReadable;
        }

    }


    /**
     * This should get called on login
     *
     * @param user
     */
    public static void readPreferences(
            Account user) {

        // The last-used site is read first; the other stored preferences then overwrite the
        // account's display settings.
        readPreferencesSite(user);

        // The heading lists are cleared before refilling, so repeated reads do not append
        // duplicates.
        user.getDefaultComputerHeadings().clear();
        user.getDefaultMobileDeviceHeadings().clear();

        user.getDefaultComputerHeadings().addAll(ReconFieldHelper.getComputerInstances(DefaultsCommand.defaultsReadArrayList(user, "computerDisplayHeadings")));
        user.getDefaultMobileDeviceHeadings().addAll(ReconFieldHelper.getMobileDeviceInstances(DefaultsCommand.defaultsReadArrayList(user, "mobileDeviceDisplayHeadings")));
        user.setResultsPerPage(DefaultsCommand.defaultsReadInt(user, "resultsPerPage"));

        user.setSearchTypeComputers(DefaultsCommand.defaultsRead(user, "searchTypeComputers"));
        user.setSearchTypeMobileDevices(DefaultsCommand.defaultsRead(user, "searchTypeMobileDevices"));
        user.setSearchTypeUserContent(DefaultsCommand.defaultsRead(user, "searchTypeUserContents"));

        // Date format, language and time zone change only when a non-blank value is stored;
        // without one, the account keeps its current value.
        String t = DefaultsCommand.defaultsRead(user, "dateLocale");
        if (!StringUtils.isBlank(t)) {
            user.setDateFormat(DateUtils.DateFormats.get(t));
        }
        t = DefaultsCommand.defaultsRead(user, "languageLocale");
        if (!StringUtils.isBlank(t)) {
            user.setLanguageLocale(new Locale(t));
        }
        t = DefaultsCommand.defaultsRead(user, "localTimezone");
        if (!StringUtils.isBlank(t)) {
            user.setLocalTimezoneID(t);
        }

        TimeZoneUtils.TimezoneRegions tzr = null;

        // A stored value that maps to None leaves the existing region unchanged.
        tzr = TimeZoneUtils.TimezoneRegions.fromDBValue(DefaultsCommand.defaultsReadInt(user, "timezoneRegion"));

        if (tzr != TimeZoneUtils.TimezoneRegions.None) {
            user.setTimezoneRegion(tzr);
        }

        // Each search-method preference is read as a string and converted with
        // SearchType.getSearchType.
        user.setComputerSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "computerSearchMethod")));
        user.setComputerApplicationsSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "computerApplicationsSearchMethod")));
        user.setComputerFontsSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "computerFontsSearchMethod")));
        user.setComputerPluginsSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "computerPluginsSearchMethod")));
        user.setComputerApplicationUsageSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "computerApplicationUsageSearchMethod")));
        user.setComputerAccountsSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "computerAccountsSearchMethod")));
        user.setComputerPackageReceiptsSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "computerPackageReceiptsSearchMethod")));
        user.setComputerPrintersSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "computerPrintersSearchMethod")));
        user.setComputerServicesSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "computerServicesSearchMethod")));
        user.setComputerSoftwareUpdateSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "computerSoftwareUpdateSearchMethod")));

        user.setPeripheralSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "peripheralSearchMethod")));
        user.setMobileDeviceSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "mobileDeviceSearchMethod")));
        user.setMobileDeviceAppSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "mobileDeviceAppSearchMethod")));

        user.setUserSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "userSearchMethod")));
        user.setUserContentSearchMethod(AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "userContentSearchMethod")));
        // The per-type methods for ebooks, mobile apps and OS X apps are set after the general
        // user-content method.
        user.setUserContentSearchMethod(UserContentHTMLResponse.QueryType.EBOOK, AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "userContentEbookSearchMethod")));
        user.setUserContentSearchMethod(UserContentHTMLResponse.QueryType.MOBILE_APP, AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "userContentMobileAppSearchMethod")));
        user.setUserContentSearchMethod(UserContentHTMLResponse.QueryType.OSX_APP, AccountPreferences.SearchType.getSearchType(DefaultsCommand.defaultsRead(user, "userContentOSXAppSearchMethod")));
    }


    /**
     * Builds an in-memory group-based account, never saved, for a user known only by name and
     * group ids. Duplicate ids are added once: ids [2, 2, 5] give memberships [2, 5] and
     * privileges from groups 2 and 5. Preferences are read under the username before the LDAP
     * server id is set.
     */
    public static Account buildAccount(
            String username,
            List<Integer> accountGroupIds) {

        Account tempJssAccount = new Account();
        tempJssAccount.setAccessLevel(Account.GROUP_BASED_ACCESS);
        List<AccountGroup> jssGroups = new ArrayList<AccountGroup>();
        for (Integer groupId : accountGroupIds) {
            if (!tempJssAccount.getGroupMembershipIDs().contains(groupId)) {
                tempJssAccount.getGroupMembershipIDs().add(groupId);
                jssGroups.add(AccountGroupHelper.getUserGroupByID(groupId));
            }
        }
        tempJssAccount.setName(username);
        tempJssAccount.addPrivilegesFromGroups(jssGroups);// Add the privileges from the groups to determine run-time permissions
        AccountHelper.readPreferences(tempJssAccount);
        // Prevent the user from being able to assume the security context of the LDAP user
        tempJssAccount.setLdapServerID(Integer.MAX_VALUE);

        return tempJssAccount;
    }


    /**
     * Reads the user's site preferences.
     * <p/>
     * Does NOT read the user's privileges.
     *
     * @param user
     */
    public static void readPreferencesSite(
            Account user) {

        // getUserByName and getUserByEmail call this after readPrivileges, so the site chosen here
        // replaces the one readSitePrivileges set from the stored row.
        user.setCurrentSiteID(DefaultsCommand.defaultsReadInt(user, "lastSiteID"), false);
    }

    /**
     * Counts all rows in users as a single metric entry with a blank metricType.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // requires no params
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM users");
    }

}

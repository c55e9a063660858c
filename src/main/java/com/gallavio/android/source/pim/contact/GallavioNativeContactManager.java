/*
 * Chooses the device account under which contacts are stored, and runs contact queries, inserts
 * and deletes against that account. The chosen name and type live in accountDetails. They come
 * from configuration at construction, or later from loadNativeContactsAccount, which checks device
 * accounts and then raw-contact accounts against the customization's supported types. If that
 * finds nothing, it inserts a placeholder raw contact with no account, retries once, and then
 * deletes the placeholder. Account types seen along the way collect in analyticsAccountSet and are
 * sent as monitor events. add, getContactsCursor, getAllCount and deleteAll all read the resolved
 * account, and add queues its inserts into the inherited ops batch.
 */
package com.gallavio.android.source.pim.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GallavioNativeContactManager extends ContactManager {

	private static final String TAG_LOG = "GallavioNativeContactManager";

	/**
	 * Display name of the temporary raw contact that loadNativeContactsAccount inserts and later
	 * deletes by matching this exact name.
	 */
	private static final String PLACEHOLDER_USER = "abc123$FunUser$321cba";

	private Context appContext = null;
	/**
	 * Index 0 is the account name and index 1 the account type; both null means the account is not
	 * resolved yet. Whole-array replacement by getAccountDetailsFromMostProbableAccount is how it
	 * gets set later.
	 */
	private String[] accountDetails = new String[] { null, null};
	private Controller controller;
	/**
	 * Account types seen during lookups; being a set, each type leads to one monitor event in
	 * reportAccountsToAnalytics.
	 */
	private Set<String> analyticsAccountSet;

	public GallavioNativeContactManager(Context context) {
		super(context);
		this.appContext = context;
		this.customization = AppInitializer.i(appContext).getCustomization();
		controller = AppInitializer.i(appContext).getController();
		analyticsAccountSet = new HashSet<String>();
		loadNativeInfo();
	}
	
	public GallavioNativeContactManager(Context context, boolean safeToDelete) {
		super(context, safeToDelete);
		this.appContext = context;
		this.customization = AppInitializer.i(appContext).getCustomization();
		controller = AppInitializer.i(appContext).getController();
		analyticsAccountSet = new HashSet<String>();
		loadNativeInfo();
	}

	/**
	 * Fills accountDetails only when configuration marks the native address book available;
	 * otherwise both stay null and resolution waits for loadNativeContactsAccount.
	 */
	private void loadNativeInfo() {
		if (AppInitializer.i(context).getConfiguration().isNativeAddressBookAvailable()) {
			accountDetails[0] = AppInitializer.i(context).getConfiguration().getNativeAddressBookName();
			accountDetails[1] = AppInitializer.i(context).getConfiguration().getNativeAddressBookType();
		}
	}

	/**
	 * Does nothing once both name and type are known. Otherwise it looks up once and, if that
	 * yields no supported account, inserts the placeholder and looks up a second time. Analytics
	 * are sent only after the first lookup.
	 */
	public void loadNativeContactsAccount() {

		if (accountDetails[0] != null && accountDetails[1] != null) {
			return;
		}

		try {
			accountDetails = getAccountDetailsFromMostProbableAccount();
			// reportAccountsToAnalytics dereferences controller, hence this guard.
			if (controller != null && customization != null) {
				// reports back all available Account Types.
				reportAccountsToAnalytics();
			}
			if (Log.isLoggable(Log.TRACE) && accountDetails[0] != null && accountDetails[1] != null) {
				Log.trace(TAG_LOG, "c "+accountDetails[1]);
			}
			if (accountDetails[0] != null && accountDetails[1] != null) {
				return;
			}
			insertContactWithoutAccountType(PLACEHOLDER_USER);
			accountDetails = getAccountDetailsFromMostProbableAccount();
			if (Log.isLoggable(Log.TRACE) && accountDetails[0] != null && accountDetails[1] != null) {
				Log.trace(TAG_LOG, "Using Account type: "+accountDetails[1]);
			}
		} finally {
			// Runs on every exit, including the early return and exceptions. When no placeholder
			// was inserted, the query finds nothing unless some contact has that exact name.
			deleteContactWithoutAccountType(PLACEHOLDER_USER);
		}
	}

	/**
	 * The first device account from AccountManager whose type is supported wins at once. Otherwise
	 * non-matching device accounts go into a map with count 0, raw-contact accounts are counted
	 * in, and device accounts are removed again. The remaining accounts, seen only in raw
	 * contacts, are checked in HashMap order. Example: supported [t], device account x of type u,
	 * raw contacts under (y, t) gives map {x:0, y:n}, then {y:n} after removal, and the result is
	 * {y, t}. Returns {null, null} when nothing matches.
	 */
	public String[] getAccountDetailsFromMostProbableAccount() {
		String[] supportedAccount = new String[] { null, null};
		List<String> supportedNativeAccountsList = new ArrayList<String>();
		String[] supportedNatives = customization.getSupportedNativeAccounts();

		for(String accountType: supportedNatives) {
			supportedNativeAccountsList.add(accountType);
		}

		HashMap<Account, Integer> accountTypeCountMap = new HashMap<Account, Integer>();
		List<Account> allAccounts = getAccountList();

		// For every account existing in the device.
		if (!allAccounts.isEmpty()) {
			for (Account acc : allAccounts) {
				// Only accounts reached before a match are recorded, because a match returns
				// immediately.
				analyticsAccountSet.add(acc.type);
				// Check if it is a supported native
				supportedAccount = getSupportedAccountStatus(supportedNativeAccountsList, acc);
				if (supportedAccount[0] != null && supportedAccount[1] != null) {
					return supportedAccount;
				} else {
					// Record the account AS a Non Supported Account
					accountTypeCountMap.put(acc, 0);
				}
			}
		}

		// If None of the existing accounts is a native, we check that we do not get it from the Contacts Query.
		HashMap<Account, Integer> accountsFromContactsQuery = getAccountsFromContactsQuery(accountTypeCountMap);
		// The map returned here is the same instance as accountsFromContactsQuery, modified in
		// place.
		HashMap<Account, Integer> accountsNotDirectlyFetchable = removeSetOfAccounts(accountsFromContactsQuery, allAccounts);

		for (Map.Entry<Account, Integer> entry : accountsNotDirectlyFetchable.entrySet()) {
			supportedAccount = getSupportedAccountStatus(supportedNativeAccountsList, entry.getKey());
			if (supportedAccount[0] != null && supportedAccount[1] != null) {
				return supportedAccount;
			}
		}
		// Reaching this line means no match, so both entries are null.
		return supportedAccount;
	}

	private void reportAccountsToAnalytics() {
		String eventName = controller.getLocalization().getLanguage("monitor_tag_addressbook_type");

		if (analyticsAccountSet == null || analyticsAccountSet.isEmpty()) {
			return;
		}

		for (String accountType : analyticsAccountSet) {
			HashMap<String, String> parametersMap = new HashMap<String, String>();
			parametersMap.put(MonitorReporterUtils.Extra.NAME.toString(), accountType);
			reportToMonitor(eventName, parametersMap);
		}
	}

	public boolean isNativeContactsAvaliable() {
		return (getAccountName() != null && getAccountType() != null);
	}

	/**
	 * Two operations in one batch: the data row's back reference 0 sets its raw contact id to the
	 * id produced by the first insert. A failure is only logged, so the caller's second lookup
	 * still runs.
	 */
	private void insertContactWithoutAccountType(String accountName) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation.newInsert(
				RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());

		ops.add(ContentProviderOperation.newInsert(
				Data.CONTENT_URI)
				.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, accountName)
				.build());

		try {
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.error(TAG_LOG, "Error inserting contact without accounttype ", e);
		}
	}

	/**
	 * Deletes every aggregated contact whose display name matches through LIKE, each one through
	 * its lookup URI. The cursor is closed in finally.
	 */
	private void deleteContactWithoutAccountType(String accountName) {

		Cursor c = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(Contacts.DISPLAY_NAME)
			.append(" LIKE '").append(accountName).append("'");

			c = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, sb.toString(), null, null);

			while (c.moveToNext()) {
				String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
				resolver.delete(uri, null, null);
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	@Override
	public String getAccountType() {
		return accountDetails[1];
	}

	@Override
	public String getAccountName() {
		return accountDetails[0];
	}

	/**
	 * Copies AccountManager's array into a mutable list, which is empty when the device has no
	 * accounts.
	 */
	private List<Account> getAccountList() {
		List<Account> allAccounts = new ArrayList<Account>();
		Account[] accounts = AccountManager.get(appContext).getAccounts();
		for(Account acc : accounts) {
			allAccounts.add(acc);
		}
		return allAccounts;
	}

	/**
	 * Returns a new array {name, type} when the account's type is listed, else {null, null};
	 * callers test both entries for null.
	 */
	protected String[] getSupportedAccountStatus(List<String> supportedAccountList, Account account) {
		String[] supportedAccount = new String[] { null, null};

		// Check if it is a supported native
		if (supportedAccountList.contains(account.type)) {
			supportedAccount = new String[] { "", ""};
			supportedAccount[0] = account.name;
			supportedAccount[1] = account.type;
		}
		return supportedAccount;
	}

	/**
	 * Mutates and returns the passed map, adding one per raw contact to its (name, type) key.
	 * Account equality uses name and type, so three rows under (y, t) give y:3. Rows with a null
	 * name or type are skipped. Afterwards every key's type, including pre-seeded device accounts,
	 * goes into analyticsAccountSet.
	 */
	public HashMap<Account, Integer> getAccountsFromContactsQuery(HashMap<Account, Integer> accountTypeCountMap) {
		// Get Accounts from ContactsContract.RawContacts.CONTENT_URI
		String[] projection = new String[] { ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME };

		ContentResolver cr = appContext.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					String accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
					String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
					if (accountName == null || accountType == null) {
						// In a do-while, continue jumps to the loop condition, so the cursor still
						// advances.
						continue;
					}
					Account tmpAcc = new Account(accountName, accountType);
					if(!accountTypeCountMap.containsKey(tmpAcc)) {
						accountTypeCountMap.put(tmpAcc, 0);
					}
					// The key was ensured just above, so get never returns null here.
					accountTypeCountMap.put(tmpAcc, accountTypeCountMap.get(tmpAcc) + 1);
				} while (cursor.moveToNext());
			}

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		for (Account acc : accountTypeCountMap.keySet()) {
			analyticsAccountSet.add(acc.type);
		}
		return accountTypeCountMap;
	}

	/**
	 * Returns true if there are raw contacts stored under the app's account type, otherwise false
	 * (also when the query fails).
	 */
	public boolean hasContactsOnAppAccount() {

		final String[] PROJECTION = new String[] {ContactsContract.RawContacts.ACCOUNT_TYPE };
		Cursor cursor = null;
		boolean retValue = false;
		try {
			// Only the row count matters; the selection embeds the app's account_type string
			// resource as a quoted literal.
			cursor = appContext.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI, PROJECTION, ContactsContract.RawContacts.ACCOUNT_TYPE
					+ "='" + appContext.getString(R.string.account_type) + "'", null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					retValue = true;
				}
			}
		} catch (Exception e) {
			// on error, false is returned
			Log.error(TAG_LOG, "Error checking number of omh contacts  ", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return retValue;
	}

	/**
	 * Removes every listed account from the map in place and returns that same map.
	 */
	private HashMap<Account, Integer> removeSetOfAccounts(HashMap<Account, Integer> accountTypeCountMap, List<Account> blackList) {
		if (!blackList.isEmpty()) {
			for (Account acc : blackList) {
				if (accountTypeCountMap.containsKey(acc)) {
					accountTypeCountMap.remove(acc);
				}
			}
		}
		return accountTypeCountMap;
	}

	/**
	 * Returns an empty cursor with only the _ID column when no account name is known, so callers
	 * count and iterate zero rows. Otherwise it selects non-deleted raw contacts under the
	 * resolved name and type, passed as bound arguments. String.valueOf turns a null type into the
	 * text "null".
	 */
	@Override
	protected Cursor getContactsCursor() {
		String[] contactProjection = new String[] { RawContacts._ID };
		StringBuffer sb = new StringBuffer();

		if (getAccountName() == null) {
			return new MatrixCursor(contactProjection);
		}

		if (getAccountName() == null && getAccountType() == null) {
			loadNativeContactsAccount();
		}

		sb.append(RawContacts.ACCOUNT_NAME).append("=?").append(" AND ")
		.append(RawContacts.ACCOUNT_TYPE).append("=?").append(" AND ")
		.append(RawContacts.DELETED).append("<>1");

		String[] selectionArgs = new String[] { getAccountName(), String.valueOf(getAccountType()) };

		return resolver.query(RawContacts.CONTENT_URI, contactProjection, sb.toString(), selectionArgs, null);
	}

	/**
	 * Sends only when a controller exists and monitoring is enabled and allowed by the user; the
	 * event goes through Controller.getInstance(), not the field.
	 */
	public void reportToMonitor(String eventName, HashMap<String, String> parametersMap) {
		if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "Monitor enabled: " + eventName + ", parameters: " + parametersMap.toString());
			}
			Controller.getInstance().getMonitor().sendEvent(eventName, parametersMap);
		}
	}

	/**
	 * Commits the pending batch first when ops already holds 419 or more operations. It resolves
	 * the account lazily when both parts are null and queues a raw-contact insert on the
	 * sync-adapter URI. Nothing is committed here, so it returns null instead of a key.
	 */
	@Override
	public String add(Contact item) throws IOException {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "Saving contact");
		}

		if (ops.size() >= 419) {
			commitSingleBatch();
		}

		Uri uri = addCallerIsSyncAdapterFlag(RAW_CONTACT_URI);

		if (accountDetails[0] == null && accountDetails[1] == null) {
			loadNativeContactsAccount();
		}

		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "Using Account: "+accountDetails[0]+":"+accountDetails[1]);
		}

		ContentProviderOperation op = ContentProviderOperation.newInsert(uri)
		.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountDetails[0])
		.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountDetails[1]).build();

		ops.add(op);

		// Computed after the insert was appended, so it is that insert's index: ops of size 5
		// gives 4.
		lastAddBackReferenceId = ops.size() - 1;
		rawContactIdx.add(new Integer(lastAddBackReferenceId));

		prepareAllFields(item, null, ops);

		return null;
	}

	/**
	 * Returns the cached count unless it holds the Integer.MIN_VALUE sentinel; a fresh count is
	 * not stored back. Any failure while counting becomes an IOException, and the cursor is closed
	 * in finally.
	 */
	@Override
	public int getAllCount() throws IOException {

		if (Integer.MIN_VALUE != allItemsCount) {
			return allItemsCount;
		}

		Cursor contactsCursor = getContactsCursor();
		try {
			return contactsCursor.getCount();
		} catch (Exception e) {
			Log.error(TAG_LOG, "Cannot get all items keys: ", e);
			throw new IOException("Cannot get all items keys");
		} finally {
			contactsCursor.close();
		}
	}

	/**
	 * Deletes raw contacts of the resolved account type under any account name. With no type
	 * known, nothing is deleted and count stays 0, so no exception is thrown.
	 */
	@Override
	public void deleteAll() throws IOException {

		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "Deleting all contacts");
		}

		int count = 0;

		Uri uri = addCallerIsSyncAdapterFlag(RAW_CONTACT_URI);

		if (getAccountType() != null) {
			count = resolver.delete(uri, ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[] { getAccountType() });
		}

		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG_LOG, "Deleted contacts count: " + count);
		}

		if (count < 0) {
			Log.error(TAG_LOG, "Cannot delete all contacts");
			throw new IOException("Cannot delete contacts");
		}
	}
}

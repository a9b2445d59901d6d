/*
 * Abstract base for items offered in Self Service, such as policies, apps, eBooks and
 * configuration profiles. It holds a primary category id and an ordered category list, featured
 * categories, an icon, an install button label, and a description. The description is rendered to
 * markdown on first request and cached until the description is set again. getNotification creates
 * the item's notification on first use and links it back to the item. Nested types give the Self
 * Service entity string for each item kind, the deployment choices with fallbacks to PROMPT, and a
 * comparator that sorts items by name.
 */
package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.exceptions.UnsupportedImageExtension;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.utils.HTMLEncoding;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

public abstract class SelfServiceObject extends DeployableObject {

	private static Logger jamfLog = Logger.getLogger(SelfServiceObject.class);

	/**
	 * Each kind has a Self Service entity string; the iOS profile and mobile app kinds have null.
	 */
	public enum EntityType {
		EBOOK("ebook"),
		IOS_CONFIGURATION_PROFILE(null),
		MOBILE_DEVICE_APP(null),
		OSX_CONFIGURATION_PROFILE("configprofile"),
		MAC_APP("app"),
		POLICY("policy"),
		PATCH_POLICY("patchpolicy");

		private final String selfServiceString;

		EntityType(String selfServiceString) {
			this.selfServiceString = selfServiceString;
		}

		public final String getSelfServiceEntity() {
			return selfServiceString;
		}
	}


	/**
	 * The ID of the category
	 */
	private int categoryID = -1;

	/**
	 * A List of IDs of all Categories the item is in
	 */
	private final List<Integer> categoryIDs = new ArrayList<Integer>();

	/**
	 * The IDs of all featured categories.
	 */
	private final List<Integer> featuredCategoryIDs = new ArrayList<Integer>();


	/**
	 * The icon for this object
	 */
	private Icon icon = null;

	/**
	 * The description that should appear in Self Service.
	 */
	private String selfServiceDescrption = "";

	/**
	 * Text to display in the self service install button
	 */
	private String installButtonText = "Install";

	/**
	 * If this object should be featured on the main page of Self Service
	 */
	private boolean featureOnMainPage = false;

	/**
	 * If users must view the description before installing.
	 */
	private boolean forceUsersToViewDescription = false;

	/**
	 * Starts as null. An owned notification is created when getNotification finds none set.
	 */
	private SelfServiceNotification notification = null;

	/**
	 * Carries a deleted flag only; no method here reads it except isDeleted.
	 */
	private boolean deleted = false;

	protected int id = -1;

	protected String name = "";
	

	public abstract EntityType getEntityType();

	public abstract boolean isDependentOnUserMigration();

	public abstract String getDefaultIconURI();

	/**
	 * Reads four columns by name from a row positioned by the caller. The two flag columns count
	 * as true only when exactly 1, and the description goes through its setter so the markdown
	 * cache is cleared.
	 */
	protected void readSelfServiceFieldsFromResultSet(ResultSet rs) throws SQLException {
		setInstallButtonText(rs.getString("install_button_text"));
		setForceUsersToViewDescription(rs.getInt("force_users_to_view_description") == 1);
		setFeatureOnMainPage(rs.getInt("featured") == 1);
		setSelfServiceDescription(rs.getString("self_service_description"));
	}

	public int getCategoryID() {
		return categoryID;
	}

	/**
	 * Sets the category ID without altering the load order of the embedded categoryIDs.
	 */
	public void setCategoryID(int categoryID) {
		this.categoryID = categoryID;
	}

	/**
	 * Sets the category ID, moves the id to the front of the category List embedded in the object.
	 */
	public void setPrimaryCategoryID(int categoryID) {
		// Moves the id to the front of the list. For example, [3, 5, 7] with id 5 becomes [5, 3,
		// 7], and id 9 becomes [9, 3, 5, 7]. remove takes an Integer object, so it removes by
		// value, not by index. An id of 0 or below sets the field but leaves the list unchanged.
		this.categoryID = categoryID;
		final List<Integer> categories = getCategoryIDs();
		if (categories != null && categoryID > 0) {
			categories.remove(Integer.valueOf(categoryID));
			categories.add(0, Integer.valueOf(categoryID));
		}
	}

	public Category getCategory() {
		return CategoryHelper.getCategoryByID(getCategoryID());
	}

	public void setCategory(Category category) {
		// Only the primary id is set; the category list is not changed, unlike
		// setPrimaryCategoryID.
		setCategoryID(category.getID());
	}

	/**
	 * Returns the live list, so callers that add or remove ids change this object's categories
	 * directly.
	 */
	public List<Integer> getCategoryIDs() {
		return categoryIDs;
	}

	public List<Integer> getFeaturedCategoryIDs() {
		return featuredCategoryIDs;
	}

	public boolean isFeaturedInCategory(Category category) {
		return featuredCategoryIDs.contains(category.getID());
	}

	public boolean isFeaturedInACategory() {
		return !featuredCategoryIDs.isEmpty();
	}

	public String getInstallButtonText() {
		return installButtonText;
	}

	public void setInstallButtonText(String installButtonText) {
		this.installButtonText = installButtonText;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public boolean isIconChanged() {
		// An icon with id -1 counts as changed, which is what uploadIcon produces by setting a
		// newly built Icon.
		return (getIcon() != null) && (getIcon().getID() == -1);
	}

	public boolean isForceUsersToViewDescription() {
		return forceUsersToViewDescription;
	}

	public void setForceUsersToViewDescription(boolean forceUsersToViewDescription) {
		this.forceUsersToViewDescription = forceUsersToViewDescription;
	}

	public String getSelfServiceDescription() {
		return selfServiceDescrption;
	}

	/**
	 * Cached on first call and reset by setSelfServiceDescription.
	 */
	String markdown = null;

	/**
	 * Return description formatted as markdown
	 */
	public String getSelfServiceDescriptionMarkdown() {
		// Encoding runs once; later calls return the cached string until setSelfServiceDescription
		// clears it.
		if (markdown == null) {
			markdown = HTMLEncoding.encodeMarkdown(getSelfServiceDescription());
		}
		return markdown;
	}

	public void setSelfServiceDescription(String selfServiceDescrption) {
		this.selfServiceDescrption = selfServiceDescrption;
		this.markdown = null;
	}

	public abstract boolean isReconRequired();

	public boolean isFeatureOnMainPage() {
		return featureOnMainPage;
	}

	public void setFeatureOnMainPage(boolean featureOnMainPage) {
		this.featureOnMainPage = featureOnMainPage;
	}

	/**
	 * On success the icon is replaced and the upload stats are told to run "iconUploadedEvent"
	 * when done. For an unsupported extension the existing icon is kept and only an error message
	 * is recorded.
	 */
	protected void uploadIcon(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation) {
		jamfLog.debug("Received icon upload request for " + fileIdentifier + ":" + fileItem.getName());
		try {
			setIcon(new Icon(fileItem.getName(), fileItem.get()));
			String js = "iconUploadedEvent";
			fileUploadInformation.setRunJavaScriptWhenDone(js);
		} catch (UnsupportedImageExtension e) {
			fileUploadInformation.setErrorMessage("File format not supported");
		}
	}

	public String getIconName() {
		// With no icon both icon getters return an empty string rather than null.
		if (icon == null) {
			return "";
		}
		return icon.getName();
	}

	public String getIconDownloadURL() {
		if (icon == null) {
			return "";
		}
		return icon.getDownloadURL();
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public void setID(int id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public boolean isAssociatedWithCategory(Category category) {
		if (category == null) {
			return false;
		}
		// The item matches when the category is in the list or is the primary id. So an item with
		// primary id 4 and list [7] matches both 4 and 7.
		boolean contained = getCategoryIDs().contains(category.getID());
		boolean matching = getCategoryID() == category.getID();
		return contained || matching;
	}

	public boolean hasCategory() {
		// When categoryID is not positive, any id in the list counts.
		return getCategoryID() > 0 || getCategoryIDs().size() > 0;
	}


	public void setNotification(SelfServiceNotification notification) {
		this.notification = notification;
	}

	/**
	 * The first call creates an empty notification and links it to this object's current id and
	 * type. Later calls return that same instance until setNotification replaces it.
	 */
	public SelfServiceNotification getNotification() {
		if (notification == null) {
			notification = new SelfServiceNotification();
			notification.setSelfServiceObject(this);
		}
		return notification;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public abstract boolean isSelfService();
	

	/**
	 * Each option has a numeric id, a display label returned by toString, and a form value
	 * returned by toValue.
	 */
	public enum DeploymentOptions {
		PROMPT(0, "Install Automatically/Prompt Users to Install", "prompt"),
		SELFSERVICE(1, "Make Available in Self Service", "selfservice");

		private final int id;
		private final String key;
		private final String value;

		private DeploymentOptions(int id, String key, String value) {
			this.id = id;
			this.key = key;
			this.value = value;
		}

		public int getId() {
			return id;
		}

		@Override
		public String toString() {
			return key;
		}

		public String toValue() {
			return value;
		}

		/**
		 * An id, value or name that matches no option returns PROMPT instead of failing; a null
		 * value also gives PROMPT.
		 */
		public static DeploymentOptions getById(int id) {
			for (DeploymentOptions option : values()) {
				if (option.getId() == id) {
					return option;
				}
			}
			return PROMPT;
		}

		public static DeploymentOptions getByValue(String value) {
			for (DeploymentOptions option : values()) {
				if (option.value.equals(value)) {
					return option;
				}
			}
			return PROMPT;
		}

		public static DeploymentOptions getByName(String name) {
			DeploymentOptions deploymentOption;
			try {
				deploymentOption = DeploymentOptions.valueOf(name);
			} catch (IllegalArgumentException e) {
				deploymentOption = PROMPT;
			}

			return deploymentOption;
		}

		/**
		 * Each option is added as form value to label, in declaration order.
		 */
		public static InputField.SelectOptions getOptions() {
			InputField.SelectOptions options = new InputField.SelectOptions();
			for (DeploymentOptions o : values()) {
				options.addOption(o.toValue(), o.toString());
			}
			return options;
		}

		public static InputField.SelectOptions getExternalOptions() {
			InputField.SelectOptions options = new InputField.SelectOptions();
			for (DeploymentOptions o : values()) {
				// Only SELFSERVICE is added here, so the external list has one entry.
				if (o.equals(SELFSERVICE)) {
					options.addOption(o.toValue(), o.toString());
				}
			}
			return options;
		}
	}

	public static class NameComparator implements Comparator<SelfServiceObject> {
		@Override
		public int compare(SelfServiceObject c1, SelfServiceObject c2) {
			// The order comes from String.compareTo and is case-sensitive, so "Zoom" sorts before
			// "app" because uppercase letters have lower code values.
			return c1.getName().compareTo(c2.getName());
		}
	}
}

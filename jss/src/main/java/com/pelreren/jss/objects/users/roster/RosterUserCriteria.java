/*
 * Describes one filter condition for choosing roster users: a field, an operator, a value and an
 * and/or joiner to the neighbouring condition. Nested enums parse those parts back from their
 * names. RosterUserField supplies the selectable values for each field by querying class, course
 * and grade data for one department.
 */
package com.pelreren.jss.objects.users.roster;

import com.pelreren.jss.objects.classroom.RosterClass;
import com.pelreren.jss.objects.classroom.RosterClassRepositoryImpl;
import com.pelreren.jss.objects.classroom.RosterCourse;
import com.pelreren.jss.objects.classroom.RosterCourseRepositoryImpl;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain holder; every field stays null until its setter runs.
 */
public class RosterUserCriteria {

	private RosterUserOperator operator;
	private RosterUserField field;
	private AndOr andOr;
	private String value;

	public RosterUserOperator getOperator() {
		return operator;
	}

	public void setOperator(RosterUserOperator operator) {
		this.operator = operator;
	}

	public RosterUserField getField() {
		return field;
	}

	public void setField(RosterUserField field) {
		this.field = field;
	}

	public AndOr getAndOr() {
		return andOr;
	}

	public void setAndOr(AndOr andOr) {
		this.andOr = andOr;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public enum ChooseUsers {
		ALL("All users"),
		SUBSET("Subset of users")
		;

		String displayName;

		ChooseUsers(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Any unrecognised name, including null, falls back to SUBSET.
		 */
		public static ChooseUsers getFromName(String name) {
			for (ChooseUsers u : values()) {
				if (u.name().equals(name)) {
					return u;
				}
			}
			return SUBSET;
		}
	}

	public enum AndOr {
		AND("and"),
		OR("or")
		;

		String displayName;

		AndOr(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Returns null for an unrecognised name, unlike ChooseUsers, so callers must handle null.
		 */
		public static AndOr getFromName(String name) {
			for (AndOr andOr : values()) {
				if (andOr.name().equals(name)) {
					return andOr;
				}
			}
			return null;
		}
	}

	public enum RosterUserField {
		COURSE("Course"),
		CLASS("Class"),
		GRADE("Grade"),
		MANAGED_ID("Managed Apple ID"),
		;

		String displayName;

		RosterUserField(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Exact, case-sensitive match on the constant name: "grade" returns null, and only "GRADE"
		 * matches.
		 */
		public static RosterUserField getFromName(String name) {
			for (RosterUserField field : values()) {
				if (field.name().equals(name)) {
					return field;
				}
			}

			return null;
		}

		/**
		 * Returns a map from the value number to a human readable value for each enum
		 * The map is returned in such a way that it can be iterated in a consistent order
		 *
		 * @param asmDepId - the depId of the importer, this helps restrict the classes that can be used
		 * @return A map of value numbers to human readable names
		 */
		public Map<String, String> getValueOptions(int asmDepId) {
			// put overwrites on a repeated key, so duplicate grade strings or ids collapse to one
			// option that keeps its first insertion position.
			Map<String, String> values = new LinkedHashMap<>();

			switch (this) {
				case CLASS: {
					// Class keys are ids as strings, so id 42 gives key "42" with the class name
					// as label.
					Collection<RosterClass> classes = RosterClassRepositoryImpl.getInstance().lookupRosterClassesNotAssociatedWithClassByDepId(asmDepId);
					for (RosterClass c : classes) {
						values.put(String.valueOf(c.getId()), c.getName());
					}
					break;
				}
				case COURSE: {
					Collection<RosterCourse> courses = RosterCourseRepositoryImpl.getInstance().lookupRosterCoursesByAsmDepId(asmDepId);
					for (RosterCourse course : courses) {
						values.put(String.valueOf(course.getId()), course.getName());
					}
					break;
				}
				case GRADE: {
					// Grades have no id, so the grade text serves as both key and label.
					Collection<String> grades = RosterUserRepositoryImpl.getInstance().lookupGradesByAsmDepId(asmDepId);
					for (String grade : grades) {
						values.put(grade, grade);
					}
					break;
				}
				case MANAGED_ID: {
					// Two fixed options independent of asmDepId, keyed by the strings "true" and
					// "false".
					values.put("true", "Available");
					values.put("false", "None");
					break;
				}
			}

			return values;
		}
	}

	public enum RosterUserOperator {
		EQUALS("equals")
		;
		String displayName;

		RosterUserOperator(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}
}

package com.pelreren.jss.objects.group;

import com.pelreren.communication.beans.SummaryGroup;
import com.pelreren.communication.beans.SummaryGroupMembershipCriteria;
import com.pelreren.communication.beans.SummaryGroupMembershipCriterion;
import com.pelreren.jss.api.CriteriaBasedObject;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base class for static and smart groups. It keeps the criteria, a lazily built SQL text, and a
 * cached set of member IDs.
 */
public abstract class Group<T extends CRUDObject> extends CRUDObject implements CriteriaBasedObject
{
    private static Logger jamfLog = Logger.getLogger( Group.class );

    private String sqlText = "";

    //This is the cache of what is actually in the group
    //For smart groups that means what is cached in the database
    protected Set<Integer> ids = null;
    private List<ReconField> criteria = new ArrayList<ReconField>();

    private int id = -1;
    private String name = "";
    private boolean smart = false;
    private boolean notifyOnChange = false;

    public Group()
    {
        init();
    }

    /**
     * Creates a group from a ResultSet row.
     *
     * @param rs The ResultSet row.
     * @throws java.sql.SQLException if there is a problem reading data from the ResultSet
     */
    public Group( ResultSet rs ) throws SQLException
    {
        // The column values are integers, and only 1 counts as true. Smart groups are also made
        // available to the dashboard.
        this();
        this.id = rs.getInt( "user_group_id" );
        this.name = rs.getString( "user_group_name" );
        this.smart = rs.getInt( "is_smart_group" ) == 1;
        this.notifyOnChange = rs.getInt( "notify_on_change" ) == 1;

        if ( isSmart() )
            availableToDashboard = true;
    }

    /**
     * Never returns null; a missing cache is replaced with an empty set, and this live set is
     * returned, not a copy.
     */
    public Set<Integer> getObjectIDs()
    {
        if ( ids == null )
            ids = new HashSet<Integer>();
        return ids;
    }

    /**
     * Passing live=true replaces the cache with a fresh lookup through GroupHelper before
     * returning. Passing false returns the cache as it is.
     */
    public Set<Integer> getObjectIDs( boolean live )
    {
        if ( live )
        {
            ids = new HashSet<Integer>( GroupHelper.get( this ).getIds( this ) );
        }
        return getObjectIDs();
    }

    public boolean isIncludedInMembership( Integer objectID )
    {
        return GroupHelper.get( this ).isMember( this, objectID );
    }

    /**
     * Always copies the input into a new set, so later changes to the caller's collection do not
     * reach the group. Null becomes an empty set.
     */
    public void setObjectIDs( Collection<Integer> ids )
    {
        if ( ids == null )
            this.ids = new HashSet<Integer>();
        else
            this.ids = new HashSet<Integer>( ids );
    }

    public void setObjects( List<T> objects )
    {
    }

    public int size()
    {
        return 0;
    }

    public boolean isCurrentMember( int id )
    {
        return false;
    }

    /**
     * Unlike getObjectIDs(), this can return null after clearTemporaryIdList().
     */
    public Set<Integer> getTemporaryIdList()
    {
        return ids;
    }

    public void setTemporaryIdList( Collection<Integer> ids )
    {
        setObjectIDs( ids );
    }

    public void clearTemporaryIdList()
    {
        ids = null;
    }

    public void resetTemporaryIdList()
    {
        ids = new HashSet<Integer>();
    }

    /**
     * Hook for recalculating child groups; does nothing here.
     */
    public void recalculateChildrenGroups()
    {
    }

    /**
     * Gets the sql text for the group.
     *
     * @return The sql text for the group.
     */
    public String getSqlText()
    {
        if ( StringUtils.isBlank( sqlText ) )
        {
            sqlText = GenericAdvancedSearchHelper.getInstance( getSearchType() ).buildSql( getCriteria(), getSite(), 0, false );
        }
        return sqlText;
    }

    /**
     * Invalidates the sql text, so it doesn't get used if it is outdated.
     */
    public void invalidateSql()
    {
        sqlText = "";
    }

    public List<ReconField> getCriteria()
    {
        return criteria;
    }

    /**
     * Keeps the caller's list rather than a copy, so clearCriteria and addCriteria change that
     * list.
     */
    public void setCriteria( List<ReconField> criteria )
    {
        this.criteria = criteria;
    }

    @Override
    public void clearCriteria()
    {
        criteria.clear();
    }

    @Override
    public void addCriteria( ReconField reconField )
    {
        criteria.add( reconField.getIndex(), reconField );
    }

    public int getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setID( int id )
    {
        this.id = id;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public boolean isSmart()
    {
        return smart;
    }

    public void setSmart( boolean smart )
    {
        this.smart = smart;
    }

    public boolean isNotifyOnChange()
    {
        return notifyOnChange;
    }

    public void setNotifyOnChange( boolean notifyOnChange )
    {
        this.notifyOnChange = notifyOnChange;
    }

    /**
     * Gets the description of this group.
     *
     * @param html Whether or not HTML should be used in the string.
     * @return The description of this group.
     */
    public String getObjectDescription( boolean html )
    {
        SummaryGroup summary = buildSummaryObject();
        return getObjectDescription( summary, html );
    }

    public static String getObjectDescription( SummaryGroup summary, boolean html )
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter( html );

        description.addAttribute( "ID", summary.getId() );
        description.addAttribute( "Name", summary.getName(), false );
        description.addAttribute( "Site", summary.getSite(), true );
        description.addAttribute( "Type", summary.getType(), false );

        // The first criterion is listed without an operator. Each later one is prefixed with its
        // operator, as in "    - and - ".
        if ( summary.getMembershipCriteria() != null )
        {
            List<SummaryGroupMembershipCriterion> summaryCriteria = summary.getMembershipCriteria().getCriterion();
            if ( !summaryCriteria.isEmpty() )
            {
                SummaryGroupMembershipCriterion criterion = summaryCriteria.get( 0 );
                description.addAttribute( "Membership Criteria", criterion.getName(), false );
                for ( int i = 1; i < summaryCriteria.size(); i++ )
                {
                    criterion = summaryCriteria.get( i );
                    description.addAttribute( "    - " + criterion.getOperator() + " - ", criterion.getName(), false );
                }
            }
        }

        return description.toString();
    }


    public SummaryGroup buildSummaryObject()
    {
        SummaryGroup summary = new SummaryGroup();
        summary.setId( id );
        summary.setName( name );
        summary.setSite( getSite().getName() );
        summary.setType( isSmart() ? "Smart Group" : "Static Group" );

        // Each criterion renders as 'name' searchType 'value'. Only criteria after the first get
        // an and/or operator. With no criteria, membership criteria stay unset (null).
        if ( !criteria.isEmpty() )
        {
            summary.setMembershipCriteria( new SummaryGroupMembershipCriteria() );

            ReconField rf = criteria.get( 0 );
            SummaryGroupMembershipCriterion criterion = new SummaryGroupMembershipCriterion();
            criterion.setName( "'" + rf.getName() + "' " + rf.getSearchType() + " '" + rf.getDeviceCriteriaValue() + "'" );
            summary.getMembershipCriteria().getCriterion().add( criterion );

            for ( int i = 1; i < criteria.size(); i++ )
            {
                rf = criteria.get( i );
                criterion = new SummaryGroupMembershipCriterion();
                criterion.setOperator( rf.getAndOr() );
                criterion.setName( "'" + rf.getName() + "' " + rf.getSearchType() + " '" + rf.getDeviceCriteriaValue() + "'" );
                summary.getMembershipCriteria().getCriterion().add( criterion );
            }
        }

        return summary;
    }

    /**
     * Sends an email notification on smart group change.
     *
     * @param added   The objects added.
     * @param removed The objects removed.
     */
    public abstract void sendEmailNotification( List<T> added, List<T> removed );

    /**
     * Gets the search type.
     *
     * @return The search type.
     */
    public abstract GenericAdvancedSearchHelper.SearchType getSearchType();

    /**
     * Detects if the specified object is a member of this group.
     *
     * @param object The object to check.
     * @return True if it's a member, false if it isn't.
     */
    public boolean isMember( T object )
    {
        return GenericAdvancedSearchHelper.getInstance( getSearchType() ).isMember( getCriteria(), getSite(), object.getID(), false );
    }

    /**
     * Gets the memberships list without updating the group.
     *
     * @return The list of member IDs.
     */
    public Collection<Integer> getMemberships()
    {
        return GenericAdvancedSearchHelper.getInstance( getSearchType() ).lookupMemberships( getSqlText() );
    }

    /**
     * Persists the fact that the smart group has been recalculated.
     * Add whatever logging or aggregation you need to go, like notifications or metrics
     * <p/>
     * Will update the smart groups in the database.
     *
     * @param added   The objects added.
     * @param removed The objects removed.
     */
    public abstract void smartGroupRecalculated( List<T> added, List<T> removed );

    /**
     * Persists the fact that the smart group has been recalculated by simply updating the database.
     * <p/>
     * In general, the way you should interpret this is that it's in the process of aggregating changes, but it's
     * okay to hold off until the aggregation is complete.
     *
     * @param added   A list of IDs (Integers) that were added.
     * @param removed A list of IDs (Integers) removed.
     */
    public abstract void smartGroupRecalculatedIds( List<Integer> added, List<Integer> removed );

    /**
     * Checks whether the object's sites match with the group's site.
     *
     * @param crudObject the object whose sites we're looking at.
     * @return true if the group's assigned site is found amongst the object's sites, or if sites don't apply.
     */
    public boolean isStaticSiteMatch( T crudObject )
    {
        // When sites are not in use, or the group has no assigned site, every object matches.
        // Otherwise the object's sites must include the group's site ID.
        if ( SiteHelper.isSiteAware() )
        {
            Sites objectSites = SiteHelper.getSitesForObject( crudObject );
            Site groupSite = SiteHelper.getSiteForObject( this );

            if ( groupSite != null && groupSite.isAssigned() )
            {
                if ( ( objectSites != null && groupSite != null && objectSites.containsSite( groupSite.getID() ) ) )
                    return true;
                else
                    return false;
            }
            else
            {
                return true;
            }
        }

        return true;
    }
}

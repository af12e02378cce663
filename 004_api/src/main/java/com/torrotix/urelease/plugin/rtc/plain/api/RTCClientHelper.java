/*
 * Connects to a team repository with a user name and password, then reads project areas, saved
 * work item queries, workflows, iterations, categories and work items through the com.ibm.team
 * client API, and converts them into the plugin's RTCItem, RTCWorkItem and RTCCustomAttribute
 * models. login must run first: it starts the team platform and stores the repository and server
 * URL that most other methods read, and logout ends both. The main path finds a personal query by
 * name, runs it for handles only, resolves each hit with a property profile, and fills an
 * RTCWorkItem for each item that is new or changed since the last run. One no-op progress monitor
 * is shared by the calls that take a monitor.
 */
package com.torrotix.urelease.plugin.rtc.plain.api;

import com.ibm.team.links.common.IReference;
import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ILoginHandler2;
import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.login.UsernameAndPasswordLoginInfo;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IQueryClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.ISeverity;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.common.query.IResult;
import com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.torrotix.urelease.plugin.rtc.plain.api.models.RTCCustomAttribute;
import com.torrotix.urelease.plugin.rtc.plain.api.models.RTCItem;
import com.torrotix.urelease.plugin.rtc.plain.api.models.RTCWorkItem;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class RTCClientHelper {

    /**
     * Only debug messages go through this logger; query sizes, summaries and login errors are
     * printed to standard output instead.
     */
    private static Logger LOGGER = Logger.getLogger(RTCClientHelper.class);
    private String login;
    private String password;
    private String serverUrl;
    /**
     * A single NullProgressMonitor is passed to every call that takes the field, so none of them
     * reports progress anywhere.
     */
    private IProgressMonitor progressMonitor = new NullProgressMonitor();
    /**
     * Assigned only by login and read by most methods here, so before login it is null and those
     * methods fail with a NullPointerException.
     */
    private ITeamRepository repo;
    private IProjectArea rtcProjectArea;

    /**
     * The three arguments are stored in fields before anything else, because the login handler
     * below reads login and password from them when the repository challenges, and getTarget later
     * reads serverUrl to build item links.
     */
    public void login(String userLogin, String userPassword, String rtcServerUrl) {
        login = userLogin;
        password = userPassword;
        serverUrl = rtcServerUrl;

        // The platform has to be started before getTeamRepositoryService is used; logout shuts it
        // down again.
        TeamPlatform.startup();
        try {
            repo = TeamPlatform.getTeamRepositoryService().getTeamRepository(serverUrl);

            // The repository calls this handler when it needs credentials; each challenge builds
            // new login info from the current field values rather than from values captured at
            // registration.
            repo.registerLoginHandler(new ILoginHandler2() {
                public ILoginInfo2 challenge(ITeamRepository repo) {
                    return new UsernameAndPasswordLoginInfo(login, password);
                }
            });


            repo.login(progressMonitor);
        } catch (TeamRepositoryException e) {
            System.out.println("Error: " + e.getMessage());
        }
    }
    
    /**
     * Undoes login in reverse order: the repository session ends first, then the platform stops.
     */
    public void logout(){
        repo.logout();
        TeamPlatform.shutdown();
    }
    
    /**
     * Each project area becomes RTCItem(UUID string, name), and the list is ordered by RTCItem's
     * natural ordering; a repository with no project areas gives an empty list.
     */
    public List<RTCItem> getAllProjectAreasSorted() throws TeamRepositoryException{
        List<RTCItem> projects = new ArrayList<RTCItem>();
        
        List<IProjectArea> unsortedProjectAreas = getAllProjectAreas();
        
        for (IProjectArea project : unsortedProjectAreas) {
            projects.add(new RTCItem(project.getItemId().getUuidValue(), project.getName()));
        }
        
        Collections.sort(projects);
        
        return projects;
    }
    
    /**
     * Uses the repository stored by login, passing null as the item profile and the shared monitor
     * to findAllProjectAreas.
     */
    public List<IProjectArea> getAllProjectAreas() throws TeamRepositoryException{
        List<IProjectArea> projectAreas = null;
        IProcessItemService itemService = (IProcessItemService)repo.getClientLibrary(IProcessItemService.class);

        projectAreas  = itemService.findAllProjectAreas(null, progressMonitor);
        
        return projectAreas;
    }
    
    /**
     * Same conversion and sort as getAllProjectAreasSorted, applied to the personal queries
     * returned by getAllQueries.
     */
    public List<RTCItem> getAllQueriesSorted(IProjectArea project) throws TeamRepositoryException{
        List<RTCItem> queries = new ArrayList<RTCItem>();
        List<IQueryDescriptor> unsortedQueries = getAllQueries(project);
        
        for (IQueryDescriptor query : unsortedQueries) {
            queries.add(new RTCItem(query.getItemId().getUuidValue(), query.getName()));
        }
        
        Collections.sort(queries);
        
        return queries;
    }
    
    /**
     * Works against the repository the project area was loaded from (getOrigin), not the repo
     * field, and asks only for queries owned by the logged-in contributor whose item type is the
     * work item type string, loaded with the full descriptor profile.
     */
    public List<IQueryDescriptor> getAllQueries(IProjectArea project) throws TeamRepositoryException{
    
        List<IQueryDescriptor> queries = null;
        ITeamRepository teamRepository = (ITeamRepository) project.getOrigin();
        IWorkItemClient workItemClient = (IWorkItemClient) teamRepository.getClientLibrary( IWorkItemClient.class );
        IQueryClient queryClient = workItemClient.getQueryClient();
        IContributor loggedIn = teamRepository.loggedInContributor();

        queries = queryClient.findPersonalQueries(project.getProjectArea(),loggedIn, "com.ibm.team.workitem.workItemType", IQueryDescriptor.FULL_PROFILE, progressMonitor);
        
        return queries;
    }
    
    /**
     * The sharing target list holds only the project area itself, so the search is limited to
     * queries shared with that project area.
     */
    public List<IQueryDescriptor> getAllSharedQueries(IProjectArea project) throws TeamRepositoryException{
    
        List<IQueryDescriptor> queries = null;
        ITeamRepository teamRepository = (ITeamRepository) project.getOrigin();
        IWorkItemClient workItemClient = (IWorkItemClient) teamRepository.getClientLibrary( IWorkItemClient.class );
        IQueryClient queryClient = workItemClient.getQueryClient();
        List<IAuditableHandle> sharingTargets = new ArrayList<IAuditableHandle>();
        sharingTargets.add(project);
        
        queries = queryClient.findSharedQueries(project.getProjectArea(), sharingTargets, "com.ibm.team.workitem.workItemType", IQueryDescriptor.FULL_PROFILE, progressMonitor);
        
        return queries;
    }

    public IProjectArea getProjectAreaByName(String projectAreaName) throws TeamRepositoryException {
        IProjectArea projectArea = null;
        IProcessClientService processClient = (IProcessClientService)repo.getClientLibrary(IProcessClientService.class);
        // Spaces become %20 so URI.create accepts the name, for example "My Project" becomes
        // "My%20Project"; only spaces are escaped, so other characters that are illegal in a URI
        // make URI.create throw IllegalArgumentException.
        URI uri = URI.create(projectAreaName.replaceAll(" ", "%20"));
        // The found process area is cast to IProjectArea; the two null arguments are the profile
        // and monitor parameters of findProcessArea.
        projectArea = (IProjectArea) processClient.findProcessArea(uri,
                                                   null,
                                                   null);
        return projectArea;


    }
    
    /**
     * Scans the logged-in user's personal queries in the order the server returns them and keeps
     * the first whose name matches exactly, case included; null when none matches, which the
     * getWorkAllItems methods turn into an exception.
     */
    public IQueryDescriptor findPersonalQuery(IProjectArea projectArea, String queryName) throws TeamRepositoryException{
        ITeamRepository teamRepository = (ITeamRepository) projectArea.getOrigin();
        IWorkItemClient workItemClient = (IWorkItemClient) teamRepository.getClientLibrary( IWorkItemClient.class );
        IQueryClient queryClient = workItemClient.getQueryClient();
        IContributor loggedIn = teamRepository.loggedInContributor();
        
        IQueryDescriptor queryToRun = null;
        
        List<IQueryDescriptor> queries = queryClient.findPersonalQueries(projectArea.getProjectArea(),loggedIn, "com.ibm.team.workitem.workItemType", IQueryDescriptor.FULL_PROFILE, progressMonitor);
            
        for (Iterator<IQueryDescriptor> iterator = queries.iterator(); iterator.hasNext();) {
            IQueryDescriptor iQueryDescriptor = iterator.next();
            if (iQueryDescriptor.getName().equals(queryName)){
                queryToRun = iQueryDescriptor;
                break;
            }
        }          
        return queryToRun;
    }
    
    /**
     * Same first-exact-match scan as findPersonalQuery, over queries shared with this project area
     * only.
     */
    public IQueryDescriptor findSharedQuery(IProjectArea projectArea, String queryName) throws TeamRepositoryException{
        ITeamRepository teamRepository = (ITeamRepository) projectArea.getOrigin();
        IWorkItemClient workItemClient = (IWorkItemClient) teamRepository.getClientLibrary( IWorkItemClient.class );
        IQueryClient queryClient = workItemClient.getQueryClient();
        
        IQueryDescriptor queryToRun = null;
        
        List<IAuditableHandle > sharingTargets = new ArrayList<IAuditableHandle >();
        sharingTargets.add(projectArea);
        List<IQueryDescriptor> queries = queryClient.findSharedQueries(projectArea.getProjectArea(), sharingTargets, "com.ibm.team.workitem.workItemType", IQueryDescriptor.FULL_PROFILE, progressMonitor);
            
        for (Iterator<IQueryDescriptor> iterator = queries.iterator(); iterator.hasNext();) {
            IQueryDescriptor iQueryDescriptor = iterator.next();
            if (iQueryDescriptor.getName().equals(queryName)){
                queryToRun = iQueryDescriptor;
                break;
            }
        }          
        return queryToRun;
    }
    
    /**
     * Runs the query through the repo field's query client and returns a result whose items arrive
     * already loaded with the given profile, so no separate resolve step is needed while
     * iterating.
     */
    public IQueryResult<IResolvedResult<IWorkItem>> resolveQueryResult(IQueryDescriptor query, ItemProfile<IWorkItem> profile){
        IWorkItemClient workItemClient = (IWorkItemClient) repo.getClientLibrary( IWorkItemClient.class );

        IQueryClient queryClient = workItemClient.getQueryClient();
        ItemProfile<IWorkItem> loadProfile = profile;

        IQueryResult<IResolvedResult<IWorkItem>> resolvedResults = queryClient.getResolvedQueryResults(query,
                                                                                                       loadProfile);
        return resolvedResults;
    }
    
    /**
     * Returns handles only; callers must resolve each handle themselves, as the process methods
     * below do through IAuditableCommon.
     */
    public IQueryResult<IResult> unResolvedResults(IQueryDescriptor query) throws TeamRepositoryException{
        IWorkItemClient workItemClient = (IWorkItemClient) repo.getClientLibrary( IWorkItemClient.class );

        IQueryClient queryClient = workItemClient.getQueryClient();

        IQueryResult<IResult> unresolvedResults = queryClient.getQueryResults(query);
        return unresolvedResults;
    }
    
    /**
     * Iterates the result to its end, so the same result cannot be walked again; each summary is
     * printed with a zero-based counter and the total is logged at debug level.
     */
    public void processResolvedResults(IProjectArea projectArea, IQueryResult<IResolvedResult<IWorkItem>> resolvedResults, IProgressMonitor monitor) throws TeamRepositoryException {
        long processed = 0;
        while (resolvedResults.hasNext(monitor)) {
            IResolvedResult<IWorkItem> result = resolvedResults.next(monitor);
            IWorkItem workItem = result.getItem();
            System.out.println(processed + ": " + workItem.getHTMLSummary());
            processed++;
        }
        
        LOGGER.debug("Processed results: " + processed);
        
        
    }
    
    /**
     * Like processResolvedResults, but each handle is loaded here with the given profile through
     * the IAuditableCommon of the project area's own repository.
     */
    public void processUnresolvedResults(IProjectArea projectArea, IQueryResult<IResult> results, ItemProfile<IWorkItem> profile) throws TeamRepositoryException{
        ITeamRepository teamRepository = (ITeamRepository) projectArea.getOrigin();
        IAuditableCommon auditableCommon = (IAuditableCommon) teamRepository.getClientLibrary( IAuditableCommon.class );
        
        long processed = 0;
        while(results.hasNext(progressMonitor)){
            IResult result = results.next(progressMonitor);
            IWorkItem workItem = (IWorkItem) auditableCommon.resolveAuditable((IAuditableHandle) result.getItem(), profile, progressMonitor);
            System.out.println(processed + ": " + workItem.getHTMLSummary());
            processed++;
        }
        
        LOGGER.debug("Processed results: " + processed);
        
    }
    
    /**
     * Steps in order: find the personal query or throw, run it once to read its total size, run it
     * again for the items, raise the item limit when needed, then convert the hits with
     * processCustomedUnresolvedResults.
     */
    public List<RTCWorkItem> getWorkAllItemsFromQuery(IProjectArea projectArea, String queryName, List<String> urlsExistingItem, Date lastExecution) throws TeamRepositoryException {

        List<RTCWorkItem> items = new ArrayList<RTCWorkItem>();
        IQueryDescriptor query = findPersonalQuery(projectArea, queryName);
        if (query == null) {
            throw new TeamRepositoryException("No personal query named " + queryName);
        }
        // This first result is used only for its size and is never iterated; a fresh result is
        // requested below for the items themselves.
        IQueryResult<IResult> resultCount = unResolvedResults(query);
        int resultCountTotal = resultCount.getResultSize(null).getTotal();
        System.out.println("Query Size=>" + resultCount.getResultSize(null).getTotal());
        System.out.println("Max Available=>" + resultCount.getResultSize(null).getTotalAvailable());

        IQueryResult<IResult> results = unResolvedResults(query);

        // When the total exceeds 1000 the limit is set to the total, for example 2500 hits gives
        // setLimit(2500) so all 2500 can be iterated; with 1000 or fewer hits the result keeps its
        // own limit.
        if (resultCountTotal > 1000) {
            System.out.println("Changing limit to " + resultCountTotal);
            results.setLimit(resultCountTotal);
        }

        items = processCustomedUnresolvedResults(projectArea, results, urlsExistingItem, lastExecution);
        return items;
    }

    /**
     * Same flow as getWorkAllItemsFromQuery, including the second query run and the limit rule,
     * but conversion goes through processUnresolvedResultsWithCustomAttributes so each item also
     * carries its custom attributes.
     */
    public List<RTCWorkItem> getWorkAllItemsFromQueryWithCustomAttributes(IProjectArea projectArea, String queryName, List<String> urlsExistingItem, Date lastExecution) throws TeamRepositoryException {

        List<RTCWorkItem> items = new ArrayList<RTCWorkItem>();
        IQueryDescriptor query = findPersonalQuery(projectArea, queryName);
        if (query == null) {
            throw new TeamRepositoryException("No personal query named " + queryName);
        }
        IQueryResult<IResult> resultCount = unResolvedResults(query);
        int resultCountTotal = resultCount.getResultSize(null).getTotal();
        System.out.println("Query Size=>" + resultCount.getResultSize(null).getTotal());
        System.out.println("Max Available=>" + resultCount.getResultSize(null).getTotalAvailable());

        IQueryResult<IResult> results = unResolvedResults(query);

        if (resultCountTotal > 1000) {
            System.out.println("Changing limit to " + resultCountTotal);
            results.setLimit(resultCountTotal);
        }

        items = processUnresolvedResultsWithCustomAttributes(projectArea, results, urlsExistingItem, lastExecution);
        return items;
    }
    
    /**
     * Maps child work item ids to parent ids for the hits of a personal query; unlike the
     * getWorkAll methods it leaves the result limit as the query returns it.
     */
    public Map<String, String> getWorkItemToParentMap(IProjectArea projectArea, String queryName) throws TeamRepositoryException {

        Map<String, String> workItemToParentIds = new HashMap<String, String>();
        IQueryDescriptor query = findPersonalQuery(projectArea, queryName);
        if (query == null) {
            throw new TeamRepositoryException("No personal query named " + queryName);
        }
        IQueryResult<IResult> results = unResolvedResults(query);

        workItemToParentIds = getWorkItemParentMap(projectArea, results);
        return workItemToParentIds;
    }

    public Map<String, String> getWorkItemParentMap(IProjectArea projectArea, IQueryResult<IResult> results) throws TeamRepositoryException {
        Map<String, String> workItemToParentIds = new HashMap<String, String>();

        ITeamRepository teamRepository = (ITeamRepository) projectArea.getOrigin();
        IAuditableCommon auditableCommon = (IAuditableCommon) teamRepository.getClientLibrary(IAuditableCommon.class);
        
        long processed = 0;
        while (results.hasNext(progressMonitor)) {
            IResult result = results.next(progressMonitor);
            
            // Each hit is loaded with the small profile, which is enough for getWorkItemParent and
            // getId.
            IWorkItem workItem = (IWorkItem) auditableCommon.resolveAuditable((IAuditableHandle) result.getItem(), IWorkItem.SMALL_PROFILE, progressMonitor);
            
            String parent = getWorkItemParent(workItem);
            // Items without a parent get no entry, so the map can be smaller than the query
            // result; keys are the numeric id as text, for example 42 becomes "42".
            if ( parent != null ){
                workItemToParentIds.put(workItem.getId() + "", parent);
            }
            processed++;
        }

        return workItemToParentIds;
    }
    
    /**
     * Turns query hits into RTCWorkItem objects, keeping only items that are new or changed;
     * existingItems holds item URLs in the form getTarget produces, and lastUpdate is the time of
     * the previous run or null.
     */
    public List<RTCWorkItem> processCustomedUnresolvedResults(IProjectArea projectArea, IQueryResult<IResult> results, List<String> existingItems, Date lastUpdate) throws TeamRepositoryException {

        List<RTCWorkItem> items = new ArrayList<RTCWorkItem>();
        ITeamRepository teamRepository = (ITeamRepository) projectArea.getOrigin();
        IAuditableCommon auditableCommon = (IAuditableCommon) teamRepository.getClientLibrary(IAuditableCommon.class);

        long processed = 0;
        while (results.hasNext(progressMonitor)) {
            IResult result = results.next(progressMonitor);

            // The profile extends the small profile with severity, state, target and category so
            // those properties are present on the loaded item; it is rebuilt with the same content
            // for every hit.
            ItemProfile<IWorkItem> customProfile = (ItemProfile<IWorkItem>) IWorkItem.SMALL_PROFILE.createExtension(Arrays.asList(IWorkItem.SEVERITY_PROPERTY,
                                                                                                                                 IWorkItem.STATE_PROPERTY,
                                                                                                                                 IWorkItem.TARGET_PROPERTY,
                                                                                                                                 IWorkItem.CATEGORY_PROPERTY));
            IWorkItem workItem = (IWorkItem) auditableCommon.resolveAuditable((IAuditableHandle) result.getItem(), customProfile, progressMonitor);
            
            // The URL is computed before the filter because it is both the key looked up in
            // existingItems and the value later stored as the item's target.
            String target = getTarget(workItem);

            //Check if existing item needs an update
            if (lastUpdate == null || workItem.modified().getTime() > lastUpdate.getTime() || !existingItems.contains(target)) {
                // Reached when there is no previous run, when the item was modified strictly after
                // lastUpdate, or when its URL is not yet listed. Example: lastUpdate 10:00, item
                // modified 09:00 and URL already listed means the item is skipped; the same item
                // with an unlisted URL is included.
                RTCWorkItem rtcWorkItem = new RTCWorkItem(workItem.getId() + "", workItem.getHTMLSummary().toString(), workItem.modified());

                // Severity and state are looked up by name through the project's enumeration and
                // the item's workflow; each lookup is a further repository call per included item.
                String severity = getSeverity(projectArea, workItem);
                if (severity != null) {
                    rtcWorkItem.setSeverity(severity);
                }

                String status = getState(workItem);
                if (status != null) {
                    rtcWorkItem.setStatus(status);
                }

                // Target is the item's own URL, set unconditionally, while plannedFor and
                // iterationId below come from the item's target iteration.
                rtcWorkItem.setTarget(target);

                // Null when the item has no target iteration, in which case plannedFor and
                // iterationId stay unset.
                IIteration iteration = getIteration(workItem);

                //Set planned for
                if (iteration != null) {
                    rtcWorkItem.setPlannedFor(iteration.getName());
                    rtcWorkItem.setIterationId(iteration.getItemId().getUuidValue());
                }

                //Set category
                if (workItem.getCategory() != null) {
                    // The category is fetched in full only when the item holds a category handle,
                    // and its name and UUID are copied.
                    ICategory category = getCategory(workItem);
                    if (category != null) {
                        rtcWorkItem.setFiledAgainst(category.getName());
                        rtcWorkItem.setCategoryId(category.getItemId().getUuidValue());
                    }
                }

                //Set Type
                IWorkItemType type = getType(projectArea, workItem);
                // Type display name comes from a lookup of the item's type id within the project
                // area.
                if (type != null) {
                    rtcWorkItem.setType(type.getDisplayName());
                }

                //Set Parent
                String parent = getWorkItemParent(workItem);
                // The parent id is parsed as an int to fetch the parent and build its URL; a
                // parent id that is not a number makes Integer.parseInt throw
                // NumberFormatException, and every item with a parent costs one more fetch.
                if (parent != null) {
                    rtcWorkItem.setParentId(parent);
                    
                    IWorkItem parentItem = getWorkItemById(Integer.parseInt(parent));
                    String parentTarget = getTarget(parentItem);
                    rtcWorkItem.setParentTarget(parentTarget);
                }

                // Only items that passed the filter are added; processed counts every hit,
                // filtered or not, and is not returned.
                items.add(rtcWorkItem);
            }

            processed++;
        
        }
        
        return items;
    }
    
    /**
     * Reads the parent references of an item and derives the parent id from the text before the
     * first colon of a reference comment; when several references qualify, the last one wins, and
     * null means no parent reference with a comment.
     */
    public String getWorkItemParent(IWorkItem item) throws TeamRepositoryException{
        String parent = null;
        // Uses the repo field's library, so the item must come from the repository login connected
        // to; the null argument is the monitor.
        IWorkItemCommon common = (IWorkItemCommon) repo.getClientLibrary(IWorkItemCommon.class);
        IWorkItemReferences workitemReferences = common.resolveWorkItemReferences(item, null);
        List<IReference> references = workitemReferences.getReferences(WorkItemEndPoints.PARENT_WORK_ITEM);
        for (IReference reference : references) {
            if (reference.isItemReference() && reference.getComment() != null) {
                // For a comment "123: Fix login" the result is "123"; a comment without a colon
                // makes indexOf return -1 and substring throw StringIndexOutOfBoundsException.
                parent = reference.getComment().substring(0, reference.getComment().indexOf(":"));   
            }
        }
        return parent;
    }
    
    public IWorkItem getWorkItemById(int id) throws TeamRepositoryException{
        IWorkItem item = null;
        IWorkItemClient workItemClient = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
        // Loads the item with the small profile only, which is enough for getTarget.
        item = workItemClient.findWorkItemById(id, IWorkItem.SMALL_PROFILE, progressMonitor);
        return item;
    }
    
    public String getTarget(IWorkItem item) throws TeamRepositoryException {

        // The link is built from the server URL given to login, so it uses that URL exactly as
        // typed there; login must have run or serverUrl is null.
        Location location = Location.itemLocation(item, serverUrl);
        return location.toAbsoluteUri().toString();
        
    }
    
    public IIteration getIteration(IWorkItem item) throws TeamRepositoryException{
        IIteration iteration = null;

        // A work item with no target handle yields null without a repository call; otherwise the
        // handle is resolved with the default iteration profile and cast to IIteration.
        if (item.getTarget() != null) {
            IAuditableCommon auditableCommon = (IAuditableCommon) repo.getClientLibrary(IAuditableCommon.class);
            IAuditable anAuditable = auditableCommon.resolveAuditable(item.getTarget(), ItemProfile.ITERATION_DEFAULT, null);
            iteration = (IIteration) anAuditable;
        }
        
        return iteration;
    }
    
    public String getState(IWorkItem item) throws TeamRepositoryException{
        String status = null;

        IWorkItemClient workItemClient = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
        // The workflow info found for the item translates its state id from getState2 into a
        // display name.
        IWorkflowInfo info = workItemClient.findWorkflowInfo(item, progressMonitor);
        status = info.getStateName(item.getState2());
        
        return status;
    }
    
    public String getSeverity(IProjectArea project, IWorkItem item) throws TeamRepositoryException{
        String severity = null;
        
        IWorkItemClient workItemClient = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
        // Finds the project's severity attribute, resolves its enumeration and looks up the
        // literal matching the item's severity id; if no literal matches, getName is called on
        // null and throws NullPointerException.
        IAttribute severityAttribute = workItemClient.findAttribute(project, IWorkItem.SEVERITY_PROPERTY, progressMonitor);
        IEnumeration<ISeverity> severityEnum = workItemClient.resolveEnumeration(severityAttribute, progressMonitor);
        ISeverity resolvedSeverity = (ISeverity) severityEnum.findEnumerationLiteral(item.getSeverity());
        severity = resolvedSeverity.getName();
        
        return severity;
    }
    
    public ICategory getCategory(IWorkItem item) throws TeamRepositoryException{
        ICategory category = null;
        
        IItemManager itm= repo.itemManager();
        // Fetches the full category from the handle the item holds; 0 is the flags argument of
        // fetchCompleteItem.
        category = (ICategory) itm.fetchCompleteItem(item.getCategory(), 0, progressMonitor);
        
        return category;
    }
    
    public IWorkItemType getType(IProjectArea project, IWorkItem item) throws TeamRepositoryException{
        IWorkItemType type = null;
        
        IWorkItemClient workItemClient = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
        // Returns whatever findWorkItemType gives for the item's type id within the project area.
        type = workItemClient.findWorkItemType(project, item.getWorkItemType(), progressMonitor);
        
        return type;
    }
    
    /**
     * Collects one RTCItem per workflow and state name pair, sorted by RTCItem's natural ordering.
     */
    public List<RTCItem> getAllStatusesSorted(IProjectArea project) throws TeamRepositoryException{
        List<RTCItem> statuses = new ArrayList<RTCItem>();
        IWorkflowInfo[] workflowInfos = null;
        
        IWorkItemCommon workItemCommon = (IWorkItemCommon) repo.getClientLibrary(IWorkItemCommon.class);
        ICombinedWorkflowInfos combinedWorkflowInfos = workItemCommon.findCombinedWorkflowInfos(project, progressMonitor);
        workflowInfos = combinedWorkflowInfos.getWorkflowInfos();
        for (final IWorkflowInfo workflowInfo : workflowInfos) {
            final Identifier<IState>[] states = workflowInfo.getAllStateIds();
            for (final Identifier<IState> state : states) {
                // The id is the workflow's identifier, not the state's, so states of one workflow
                // share an id and differ only by name.
                String id = workflowInfo.getIdentifier();
                String name = workflowInfo.getStateName(state);
                
                // Duplicates are skipped through RTCItem equality; for example two workflows that
                // both have a state named "New" still give two entries because their identifiers
                // differ.
                if (!statuses.contains(new RTCItem(id, name))){
                    statuses.add(new RTCItem(id, name));
                }
            }
        }
        
        Collections.sort(statuses);
        
        return statuses;
    }
    
    /**
     * Returns the String value of the last custom attribute whose display name equals attr, or
     * null when none matches; non-String values are ignored and an empty string is returned as it
     * is.
     */
    public String getCustomAttributes(IWorkItem item, String attr) throws TeamRepositoryException{
        String value = null;
        List<IAttributeHandle> custAttributeHandles = item.getCustomAttributes();
        for (Iterator<IAttributeHandle> iterator = custAttributeHandles.iterator(); iterator.hasNext();) {
            IAttributeHandle iAttributeHandle = iterator.next();
            // Every custom attribute handle is fetched in full even when its display name will not
            // match, so the cost grows with the number of custom attributes on the item.
            IAttribute iAttribute = (IAttribute) repo.itemManager().fetchCompleteItem(iAttributeHandle,
                                                                                      0,
                                                                                      progressMonitor);
            Object custom = item.getValue(iAttribute);
            if (iAttribute.getDisplayName().equals(attr) && custom instanceof String){
                value =  (String) custom;
            }
        }
        return value;
        
    }
    
    /**
     * Logs each state name of the given workflow at debug level and returns nothing.
     */
    public void getWorkItemStatuses(IWorkflowInfo workflow){
        Identifier<IState>[] states = workflow.getAllStateIds();            
        for( Identifier<IState> state : states ) {
            String name = workflow.getStateName(state);
            LOGGER.debug("--->Status: "+name);
            
        }

    }
    
    /**
     * Returns every workflow info of the project area, logging each workflow's name and its state
     * names at debug level on the way.
     */
    public IWorkflowInfo[] getWorkAllWorkFlow(IProjectArea project) throws TeamRepositoryException {

        IWorkflowInfo[] workflowInfos = null;
        IWorkItemCommon workItemCommon = (IWorkItemCommon) repo.getClientLibrary(IWorkItemCommon.class);
        ICombinedWorkflowInfos combinedWorkflowInfos = workItemCommon.findCombinedWorkflowInfos(project, progressMonitor);
        workflowInfos = combinedWorkflowInfos.getWorkflowInfos();
        for (final IWorkflowInfo workflowInfo : workflowInfos) {
            LOGGER.debug(workflowInfo.getName());
            getWorkItemStatuses(workflowInfo);
        }
        return workflowInfos;
    }
    
    public List<RTCItem> getAllWorkItemTypesSorted(IProjectArea project) throws TeamRepositoryException{
        IWorkItemClient workItemClient = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
        List<RTCItem> types = new ArrayList<RTCItem>();
        List<IWorkItemType> iWorkItemType = workItemClient.findWorkItemTypes(project, null);
        for (Iterator<IWorkItemType> iterator = iWorkItemType.iterator(); iterator.hasNext();) {
            IWorkItemType type = iterator.next();
            // The display name is used as both id and name, so two types sharing a display name
            // give two identical entries.
            types.add(new RTCItem(type.getDisplayName(), type.getDisplayName()));
        }
        
        Collections.sort(types);
        return types;
    }
    
    /**
     * Same lookup as getSeverity(project, item), except that the project area handle is taken from
     * the item itself.
     */
    public String getSeverity(IWorkItem item) throws TeamRepositoryException{
        String severity = null;

        IWorkItemClient workItemClient = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
        IAttribute severityAttribute = workItemClient.findAttribute(item.getProjectArea(), IWorkItem.SEVERITY_PROPERTY, progressMonitor);
        IEnumeration<ISeverity> severityEnum = workItemClient.resolveEnumeration(severityAttribute, progressMonitor);
        ISeverity resolvedSeverity = (ISeverity) severityEnum.findEnumerationLiteral(item.getSeverity());
        severity = resolvedSeverity.getName();
        
        return severity; 
    }
    
    public List<ICategory> getWorkItemCategories(IProjectArea project) throws TeamRepositoryException {
        List<ICategory> categories = null;
        IWorkItemClient workItemClient = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
        // Loads the categories of the project area with the full category profile; the null
        // argument is the monitor.
        categories = workItemClient.findCategories(project, ICategory.FULL_PROFILE, null);
        return categories;
    }
    
    public List<ISeverity> getWorkItemSeverities(IProjectArea project) throws TeamRepositoryException {
        List<ISeverity> severities = null;
        IWorkItemClient workItemClient = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
        // Returns the severity literals of the project area as given by findSeverities.
        severities = workItemClient.findSeverities(project, progressMonitor);

        return severities;
    }

    /**
     * Flattens the iterations of every development line of the project area into one list, line
     * after line, each line's iterations in the order getPlannedForRecursive produces.
     */
    public List<IIteration> getPlannedForList(IProjectArea project) throws TeamRepositoryException{
        ArrayList<IIteration> list = new ArrayList<IIteration>();
        ArrayList<ArrayList<IIteration>> listall = new ArrayList<ArrayList<IIteration>>();
        IDevelopmentLineHandle[] developmentHandles = project.getDevelopmentLines();
        IIterationHandle[] iterationHandles = null;
        IDevelopmentLine line = null;
        if (developmentHandles != null) {
            // All development lines are fetched in one call; the 0 is the flags argument and the
            // null is the monitor.
            List<IDevelopmentLine> developmentLines =
                    repo.itemManager().fetchCompleteItems(Arrays.asList(developmentHandles), 0, null);
            for (Iterator<IDevelopmentLine> lineIterator = developmentLines.iterator(); lineIterator.hasNext();) {
                line = lineIterator.next();
                iterationHandles = line.getIterations();
                list = getPlannedForRecursive(iterationHandles);
                if (list != null) {    
                    listall.add(list);
                }
            }
        }

        List<IIteration> data = new ArrayList<IIteration>();     
        for (ArrayList<IIteration> plannedIterations: listall){
            if (plannedIterations != null){
                for (IIteration s : plannedIterations){
                    // Only iterations whose item id has a non-null UUID string are copied into the
                    // returned list.
                    if (s.getItemId().getUuidValue() != null) {
                        data.add(s);
                    }
                }
            }
        }
         
        return data;
    }
    
    /**
     * Depth first, each iteration is added before its children; archived or unnamed iterations are
     * left out but their children are still visited. Example: archived I1 with children I1a and
     * I1b gives [I1a, I1b]. Each level costs one fetchCompleteItems call.
     */
    private ArrayList<IIteration> getPlannedForRecursive(IIterationHandle[] iterationHandles) throws TeamRepositoryException{
        ArrayList<IIteration> iterations = new ArrayList<IIteration>();
        if (iterationHandles != null) {
            List<IIteration> iterationlines = repo.itemManager().fetchCompleteItems(Arrays.asList(iterationHandles), 0, null);
            IIteration iteration = null;
            for (Iterator<IIteration> iterationIterator = iterationlines.iterator(); iterationIterator.hasNext();) {
                iteration = iterationIterator.next();
                if (iteration.getName() != null && !iteration.isArchived()) {
                    iterations.add(iteration);
                }
                ArrayList<IIteration> templist = null;
                if (iteration.getChildren() != null){
                    templist = getPlannedForRecursive(iteration.getChildren());
                }
                if (templist != null){
                    for (IIteration s : templist){
                        if (s != null){
                            iterations.add(s);
                        }
                    }   
                }
            }
        }
        return iterations;
    }
    
    public List<RTCItem> getAllCustomAttributesSorted(IProjectArea project) throws TeamRepositoryException {
        List<RTCItem> items = new ArrayList<RTCItem>();
        // Two fixed entries for the built-in category and target properties are added before the
        // project's non-built-in attributes, and the whole list is then sorted, so their final
        // place depends on RTCItem ordering.
        items.add(new RTCItem("category", "Filed Against"));
        items.add(new RTCItem("target", "Planned For"));
        IWorkItemCommon workItemCommon = (IWorkItemCommon) repo.getClientLibrary(IWorkItemCommon.class);
        for (IAttribute iAttribute : workItemCommon.findAttributes(project, null)) {
            if (!iAttribute.isBuiltIn()){
                items.add(new RTCItem(iAttribute.getIdentifier(), iAttribute.getDisplayName()));
            }
        }
        Collections.sort(items);
        return items;
    }
    
    /**
     * Returns the last custom attribute whose display name equals attr, converted to a display
     * string. Literals give their name and contributors give their name. Empty strings, unknown
     * literals and values of any other type leave the result null.
     */
    public RTCCustomAttribute getCustomAttribute(IWorkItem item, String attr) throws TeamRepositoryException {
        RTCCustomAttribute attribute = null;
        List<IAttributeHandle> custAttributeHandles = item.getCustomAttributes();
        for (Iterator<IAttributeHandle> iterator = custAttributeHandles.iterator(); iterator.hasNext();) {
            IAttributeHandle iAttributeHandle = iterator.next();
            // Each handle is fetched in full, including those whose name will not match.
            IAttribute iAttribute = (IAttribute) repo.itemManager().fetchCompleteItem(iAttributeHandle, 0, progressMonitor);
            // Attributes that the item does not have are skipped before the name is compared.
            if (item.hasAttribute(iAttribute)) {
                if (iAttribute.getDisplayName().equals(attr)) {
                    Object custom = item.getValue(iAttribute);
                    if (custom != null) {
                        if (custom instanceof String) {
                            String value = (String) custom;
                            // The null check after the cast cannot fail, since custom was already
                            // checked; the isEmpty test is what keeps empty strings out.
                            if (value != null && !value.isEmpty()) {
                                attribute = new RTCCustomAttribute(iAttribute.getDisplayName(), value, "String");
                            }
                        } else {
                            if (custom instanceof Identifier<?>) {
                                // An Identifier value is treated as an enumeration literal id and
                                // looked up in the attribute's enumeration.
                                Identifier<ILiteral> literalID = (Identifier<ILiteral>) custom;
                                ILiteral literal = getLiteralById(literalID, iAttribute);
                                if (literal != null) {
                                    String displayValue = literal.getName();
                                    attribute = new RTCCustomAttribute(iAttribute.getDisplayName(), displayValue, "Literal");
                                }
                            } else {
                                if (custom instanceof IContributorHandle) {
                                    IContributorHandle contributorHandle = (IContributorHandle) custom;
                                    // Contributor values are fetched in full to read the
                                    // contributor's name.
                                    IContributor contributor = (IContributor) repo.itemManager().fetchCompleteItem(contributorHandle, 0, null);
                                    String name = contributor.getName();
                                    attribute = new RTCCustomAttribute(iAttribute.getDisplayName(), name, "Contributor");
                                }
                            }

                        }
                    }
                }
            }
        }
        return attribute;
    }

    
    
    /**
     * Returns one entry per custom attribute of the item that has a displayable String, literal or
     * contributor value, in the item's attribute order; unlike getCustomAttribute it does not
     * check hasAttribute.
     */
    public List<RTCCustomAttribute> getAllCustomAttributes(IWorkItem item) throws TeamRepositoryException {
        List<RTCCustomAttribute> attributes = new ArrayList<RTCCustomAttribute>();
        // This client is used only to ask each attribute for its null value.
        IAuditableClient client = (IAuditableClient) repo.getClientLibrary(IAuditableClient.class);
        List<IAttributeHandle> custAttributeHandles = item.getCustomAttributes();
        for (Iterator<IAttributeHandle> iterator = custAttributeHandles.iterator(); iterator.hasNext();) {
            IAttributeHandle iAttributeHandle = iterator.next();
            IAttribute iAttribute = (IAttribute) repo.itemManager().fetchCompleteItem(iAttributeHandle, 0, progressMonitor);
            if (iAttribute != null) {
                boolean isUnassigned = false;
                Object custom = item.getValue(iAttribute);
                // Attributes with no value or no display name produce no entry.
                if (custom != null && iAttribute.getDisplayName() != null) {
                    if (custom instanceof String) {
                        String value = (String) custom;
                        if (value != null && !value.isEmpty()) {
                            attributes.add(new RTCCustomAttribute(iAttribute.getDisplayName(), value, "String"));
                        }
                    } else {
                        if (custom instanceof Identifier<?>) {
                            Identifier<ILiteral> literalID = (Identifier<ILiteral>) custom;
                            ILiteral literal = getLiteralById(literalID, iAttribute);
                            if (literal != null){
                                String displayValue = literal.getName();
                                // Marks the entry unassigned when the item's literal is the same
                                // object (==) as the literal found for the attribute's null value;
                                // the check is by reference, not by equals.
                                Identifier<ILiteral> nullAttributeIdentifier =  (Identifier<ILiteral>) iAttribute.getNullValue(client,progressMonitor);
                                ILiteral nullLiteral = getLiteralById(nullAttributeIdentifier, iAttribute);
                                if (literal == nullLiteral) {
                                    isUnassigned = true;
                                }
                                if (displayValue != null) {
                                    attributes.add(new RTCCustomAttribute(iAttribute.getDisplayName(), displayValue, "Literal", isUnassigned));
                                }
                            }
                        } else {
                            if (custom instanceof IContributorHandle) {
                                IContributorHandle contributorHandle = (IContributorHandle) custom;
                                IContributor contributor = (IContributor) repo.itemManager().fetchCompleteItem(contributorHandle, 0, null);
                                if (contributor != null) {
                                    String name = contributor.getName();
                                    if (name != null) {
                                        attributes.add(new RTCCustomAttribute(iAttribute.getDisplayName(), name, "Contributor"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return attributes;
    }
        
    /**
     * Resolves the attribute's enumeration anew on each call and returns the first literal whose
     * identifier equals literalId, or null when none does.
     */
    private ILiteral getLiteralById(Identifier<ILiteral> literalId, IAttributeHandle iAttribute) throws TeamRepositoryException {
        IWorkItemClient workItemClient = (IWorkItemClient) repo.getClientLibrary(IWorkItemClient.class);
        IEnumeration enumeration = workItemClient.resolveEnumeration(iAttribute, null);
        List<ILiteral> literals = enumeration.getEnumerationLiterals();
        for (Iterator<ILiteral> iterator = literals.iterator(); iterator.hasNext();) {
            ILiteral iLiteral = iterator.next();
            if (iLiteral.getIdentifier2().equals(literalId)){
                return iLiteral;
            }
        }
        
        return null;
    }
    
    
    /**
     * Same filtering and field filling as processCustomedUnresolvedResults, with the custom
     * attribute list also attached to each included item.
     */
    public List<RTCWorkItem> processUnresolvedResultsWithCustomAttributes(IProjectArea projectArea, IQueryResult<IResult> results, List<String> existingItems, Date lastUpdate)
        throws TeamRepositoryException {
            
        List<RTCWorkItem> items = new ArrayList<RTCWorkItem>();
        ITeamRepository teamRepository = (ITeamRepository) projectArea.getOrigin();
        IAuditableCommon auditableCommon = (IAuditableCommon) teamRepository.getClientLibrary(IAuditableCommon.class);

        long processed = 0;
        while (results.hasNext(progressMonitor)) {
            IResult result = results.next(progressMonitor);

            // The load profile adds all custom attribute properties to the four standard ones so
            // getAllCustomAttributes can read their values from the loaded item.
            List<String> extensions = new ArrayList<String>();
            extensions.addAll(IWorkItem.CUSTOM_ATTRIBUTE_PROPERTIES);
            extensions.add(IWorkItem.SEVERITY_PROPERTY);
            extensions.add(IWorkItem.STATE_PROPERTY);
            extensions.add(IWorkItem.CATEGORY_PROPERTY);
            extensions.add(IWorkItem.TARGET_PROPERTY);

            ItemProfile<IWorkItem> customProfile = (ItemProfile<IWorkItem>) IWorkItem.SMALL_PROFILE.createExtension(extensions);
            IWorkItem workItem = (IWorkItem) auditableCommon.resolveAuditable((IAuditableHandle) result.getItem(), customProfile, progressMonitor);

            // The URL is both the filter key checked against existingItems and the stored target,
            // as in processCustomedUnresolvedResults.
            String target = getTarget(workItem);

            //Check if existing item needs an update
            if (lastUpdate == null || workItem.modified().getTime() > lastUpdate.getTime() || !existingItems.contains(target)) {
                // Reached when there is no previous run, when the item changed strictly after
                // lastUpdate, or when its URL is not in existingItems.
                RTCWorkItem rtcWorkItem = new RTCWorkItem(workItem.getId() + "", workItem.getHTMLSummary().toString(), workItem.modified());

                String severity = getSeverity(projectArea, workItem);
                if (severity != null) {
                    rtcWorkItem.setSeverity(severity);
                }

                String status = getState(workItem);
                if (status != null) {
                    rtcWorkItem.setStatus(status);
                }

                rtcWorkItem.setTarget(target);

                IIteration iteration = getIteration(workItem);

                //Set planned for
                if (iteration != null) {
                    rtcWorkItem.setPlannedFor(iteration.getName());
                    rtcWorkItem.setIterationId(iteration.getItemId().getUuidValue());
                }

                //Set category
                if (workItem.getCategory() != null) {
                    ICategory category = getCategory(workItem);
                    if (category != null) {
                        rtcWorkItem.setFiledAgainst(category.getName());
                        rtcWorkItem.setCategoryId(category.getItemId().getUuidValue());
                    }
                }

                //Set Type
                IWorkItemType type = getType(projectArea, workItem);
                if (type != null) {
                    rtcWorkItem.setType(type.getDisplayName());
                }

                //Set Parent
                String parent = getWorkItemParent(workItem);
                if (parent != null) {
                    rtcWorkItem.setParentId(parent);

                    // Parsing the parent id and fetching the parent costs one more repository call
                    // per item with a parent, and a non-numeric id throws NumberFormatException.
                    IWorkItem parentItem = getWorkItemById(Integer.parseInt(parent));
                    String parentTarget = getTarget(parentItem);
                    rtcWorkItem.setParentTarget(parentTarget);
                }

                //Set Custom Attributes
                List<RTCCustomAttribute> attributes = getAllCustomAttributes(workItem);
                // The list can be empty when no custom attribute has a displayable value; it is
                // set either way.
                rtcWorkItem.setCustomAttributes(attributes);

                items.add(rtcWorkItem);
            }
            // Counts every hit, included or not; the count is not returned or logged here.
            processed++;
        }
        return items;
    }
}

/*
 * Holds project areas, contributors, workflows, attributes, work items and queries in plain lists
 * and answers every client interface it implements from them, where the real client asks a server.
 * The contents are built through the builder methods, and the constructor registers the repository
 * with TeamPlatform under its URL, so a later getTeamRepository call for that URL returns this
 * same object. Progress monitors, item profiles, fetch flags and property lists are ignored
 * throughout, since each item already holds all its values; the real client loads only the
 * properties it is asked for.
 */
package com.torrotix.stubs.rtc;

import com.ibm.team.links.common.IReference;
import com.ibm.team.process.client.IProcessClientService;
import com.ibm.team.process.client.IProcessItemService;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ILoginHandler2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.login.UsernameAndPasswordLoginInfo;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IQueryClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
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
import com.ibm.team.workitem.common.query.ResultSize;
import com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * STAND-IN for a work item repository and its client services, which cannot be had here. It is
 * not the real server: it keeps project areas, contributors, workflows, attributes, work items and
 * queries in memory, answers the client API of the com.ibm.team stand-in from them, and runs a
 * query by evaluating its condition over the project area's work items.
 *
 * The host fills it with the builder methods below; the constructor registers it with
 * TeamPlatform under its URL.
 */
public class InMemoryRepository implements ITeamRepository, IItemManager, IProcessItemService,
        IProcessClientService, IWorkItemClient, IAuditableClient, IQueryClient {

    /**
     * The most results a query gives until setLimit changes it.
     */
    public static final int DEFAULT_QUERY_LIMIT = 1000;

    private final String url;
    private final List<Contributor> contributors = new ArrayList<Contributor>();
    private final List<ProjectArea> projectAreas = new ArrayList<ProjectArea>();
    private ILoginHandler2 loginHandler;
    private Contributor loggedIn;
    private int lastWorkItemId;

    public InMemoryRepository(String url) {
        this.url = url;
        TeamPlatform.register(url, this);
    }

    public String getUrl() {
        return url;
    }

    // ----- builder -----

    public Contributor contributor(String userId, String name, String password) {
        Contributor contributor = new Contributor(this, userId, name, password);
        contributors.add(contributor);
        return contributor;
    }

    public ProjectArea projectArea(String name) {
        ProjectArea projectArea = new ProjectArea(this, name);
        projectAreas.add(projectArea);
        return projectArea;
    }

    // ----- ITeamRepository -----

    public void registerLoginHandler(ILoginHandler2 loginHandler) {
        this.loginHandler = loginHandler;
    }

    public void login(IProgressMonitor monitor) throws TeamRepositoryException {
        // The login is checked against the contributors added with contributor(), not a server. A
        // missing handler or no exact user id and password match throws, and loggedIn then keeps
        // its earlier value.
        UsernameAndPasswordLoginInfo info = loginHandler == null ? null
                : (UsernameAndPasswordLoginInfo) loginHandler.challenge(this);
        for (Contributor contributor : contributors) {
            if (info != null && contributor.userId.equals(info.getUserId())
                    && contributor.password.equals(info.getPassword())) {
                loggedIn = contributor;
                return;
            }
        }
        throw new TeamRepositoryException("Login to " + url + " refused for "
                + (info == null ? "no user" : info.getUserId()));
    }

    public void logout() {
        loggedIn = null;
    }

    public Object getClientLibrary(Class<?> library) {
        // Every client library is this one object; a class it does not implement gives null.
        return library.isInstance(this) ? this : null;
    }

    public IContributor loggedInContributor() {
        return loggedIn;
    }

    public IItemManager itemManager() {
        return this;
    }

    // ----- IItemManager: items are kept complete, so a handle is its item -----

    public IItemHandle fetchCompleteItem(IItemHandle handle, int flags, IProgressMonitor monitor) {
        // Gives back the very object passed in and ignores the flags, where the real item manager
        // fetches the item's full state into a separate item object.
        return handle;
    }

    public List fetchCompleteItems(List handles, int flags, IProgressMonitor monitor) {
        // A new list of the same objects; nothing is fetched.
        return new ArrayList<Object>(handles);
    }

    public IAuditable resolveAuditable(IAuditableHandle handle, ItemProfile<?> profile, IProgressMonitor monitor) {
        // Only casts the handle and ignores the profile, so a handle that is not one of this
        // repository's items throws ClassCastException instead of being resolved.
        return (IAuditable) handle;
    }

    // ----- process services -----

    public List findAllProjectAreas(Collection<String> properties, IProgressMonitor monitor) {
        return new ArrayList<IProjectArea>(projectAreas);
    }

    public IProcessArea findProcessArea(URI processAreaUri, Collection<String> properties, IProgressMonitor monitor) {
        for (ProjectArea projectArea : projectAreas) {
            // Compares the area's name with the URI's decoded path, so the URI must carry the bare
            // name as its path; no match gives null.
            if (projectArea.name.equals(processAreaUri.getPath())) {
                return projectArea;
            }
        }
        return null;
    }

    // ----- work item services -----

    public IQueryClient getQueryClient() {
        return this;
    }

    public IWorkItem findWorkItemById(int id, ItemProfile<IWorkItem> profile, IProgressMonitor monitor) {
        // Searches every project area and ignores the profile; an unknown id gives null.
        for (ProjectArea projectArea : projectAreas) {
            for (WorkItem workItem : projectArea.workItems) {
                if (workItem.id == id) {
                    return workItem;
                }
            }
        }
        return null;
    }

    public IWorkflowInfo findWorkflowInfo(IWorkItem workItem, IProgressMonitor monitor) {
        return ((WorkItem) workItem).type.workflow;
    }

    public IAttribute findAttribute(IProjectAreaHandle projectArea, String identifier, IProgressMonitor monitor) {
        // Like the other project-area lookups, this casts the handle, so only this repository's
        // own ProjectArea objects work.
        for (Attribute attribute : ((ProjectArea) projectArea).attributes) {
            if (attribute.identifier.equals(identifier)) {
                return attribute;
            }
        }
        return null;
    }

    public IEnumeration resolveEnumeration(IAttributeHandle attribute, IProgressMonitor monitor) {
        // An attribute without literals gives null; otherwise the attribute itself serves as its
        // enumeration.
        return ((Attribute) attribute).literals.isEmpty() ? null : (Attribute) attribute;
    }

    public IWorkItemType findWorkItemType(IProjectAreaHandle projectArea, String identifier, IProgressMonitor monitor) {
        for (WorkItemType type : ((ProjectArea) projectArea).types) {
            if (type.identifier.equals(identifier)) {
                return type;
            }
        }
        return null;
    }

    public List<IWorkItemType> findWorkItemTypes(IProjectAreaHandle projectArea, IProgressMonitor monitor) {
        return new ArrayList<IWorkItemType>(((ProjectArea) projectArea).types);
    }

    public List<ICategory> findCategories(IProjectAreaHandle projectArea, ItemProfile<ICategory> profile, IProgressMonitor monitor) {
        return new ArrayList<ICategory>(((ProjectArea) projectArea).categories);
    }

    public List<ISeverity> findSeverities(IProjectAreaHandle projectArea, IProgressMonitor monitor) {
        return new ArrayList<ISeverity>(((ProjectArea) projectArea).severity.literals);
    }

    public IWorkItemReferences resolveWorkItemReferences(IWorkItem workItem, IProgressMonitor monitor) {
        final WorkItem item = (WorkItem) workItem;
        // Only parent links are recorded, so any other end point gives an empty list, unlike a
        // real repository, which keeps links of every kind.
        return endPoint -> endPoint.equals(WorkItemEndPoints.PARENT_WORK_ITEM)
                ? new ArrayList<IReference>(item.parentReferences) : new ArrayList<IReference>();
    }

    public ICombinedWorkflowInfos findCombinedWorkflowInfos(IProjectAreaHandle projectArea, IProgressMonitor monitor) {
        final List<Workflow> workflows = ((ProjectArea) projectArea).workflows;
        return () -> workflows.toArray(new IWorkflowInfo[workflows.size()]);
    }

    public List<IAttribute> findAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor) {
        return new ArrayList<IAttribute>(((ProjectArea) projectArea).attributes);
    }

    // ----- queries -----

    public List<IQueryDescriptor> findPersonalQueries(IProjectAreaHandle projectArea, IContributorHandle owner,
            String itemType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) {
        // The item type and profile are ignored, and the owner must be the same Contributor
        // object.
        List<IQueryDescriptor> found = new ArrayList<IQueryDescriptor>();
        for (Query query : ((ProjectArea) projectArea).queries) {
            if (query.owner != null && query.owner == owner) {
                found.add(query);
            }
        }
        return found;
    }

    public List<IQueryDescriptor> findSharedQueries(IProjectAreaHandle projectArea, List<IAuditableHandle> sharingTargets,
            String itemType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) {
        List<IQueryDescriptor> found = new ArrayList<IQueryDescriptor>();
        for (Query query : ((ProjectArea) projectArea).queries) {
            // The item type is ignored, and a query only matches when its own project area is
            // among the targets; any other sharing target matches nothing.
            if (query.owner == null && sharingTargets.contains(query.projectArea)) {
                found.add(query);
            }
        }
        return found;
    }

    public IQueryResult<IResolvedResult<IWorkItem>> getResolvedQueryResults(IQueryDescriptor query, ItemProfile<IWorkItem> profile) {
        // The profile is ignored; the condition is evaluated at once, not fetched page by page.
        return new QueryResult<IResolvedResult<IWorkItem>>((Query) query);
    }

    public IQueryResult<IResult> getQueryResults(IQueryDescriptor query) {
        return new QueryResult<IResult>((Query) query);
    }

    /**
     * The work items that match a query's condition, at most limit of them.
     */
    private static class QueryResult<T> implements IQueryResult<T> {
        private final List<WorkItem> matches = new ArrayList<WorkItem>();
        private int limit = DEFAULT_QUERY_LIMIT;
        private int next;

        QueryResult(Query query) {
            // The condition runs only once, here, over the items as they are now, so later builder
            // changes to the items do not show in this result.
            for (WorkItem workItem : query.projectArea.workItems) {
                if (query.condition.test(workItem)) {
                    matches.add(workItem);
                }
            }
        }

        public boolean hasNext(IProgressMonitor monitor) {
            return next < Math.min(limit, matches.size());
        }

        @SuppressWarnings("unchecked")
        public T next(IProgressMonitor monitor) {
            final WorkItem workItem = matches.get(next++);
            return (T) new Result(workItem);
        }

        public ResultSize getResultSize(IProgressMonitor monitor) {
            return new ResultSize(matches.size(), Math.min(limit, matches.size()));
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }
    }

    private static class Result implements IResult, IResolvedResult<IWorkItem> {
        private final WorkItem workItem;

        Result(WorkItem workItem) {
            this.workItem = workItem;
        }

        public IWorkItem getItem() {
            return workItem;
        }
    }

    // ----- items -----

    /**
     * An item of the repository; it is its own handle.
     */
    public abstract static class Item implements IAuditable {
        private final UUID itemId = UUID.generate();
        final InMemoryRepository repository;

        Item(InMemoryRepository repository) {
            this.repository = repository;
        }

        public UUID getItemId() {
            return itemId;
        }

        public Object getOrigin() {
            return repository;
        }
    }

    public static class Contributor extends Item implements IContributor {
        final String userId;
        final String name;
        final String password;

        Contributor(InMemoryRepository repository, String userId, String name, String password) {
            super(repository);
            this.userId = userId;
            this.name = name;
            this.password = password;
        }

        public String getName() {
            return name;
        }
    }

    public static class ProjectArea extends Item implements IProjectArea {
        final String name;
        final List<DevelopmentLine> developmentLines = new ArrayList<DevelopmentLine>();
        final List<Workflow> workflows = new ArrayList<Workflow>();
        final List<WorkItemType> types = new ArrayList<WorkItemType>();
        final List<Category> categories = new ArrayList<Category>();
        final List<Attribute> attributes = new ArrayList<Attribute>();
        final List<WorkItem> workItems = new ArrayList<WorkItem>();
        final List<Query> queries = new ArrayList<Query>();
        final Attribute severity;

        ProjectArea(InMemoryRepository repository, String name) {
            super(repository);
            this.name = name;
            severity = attribute(IWorkItem.SEVERITY_PROPERTY, "Severity", true);
        }

        public String getName() {
            return name;
        }

        public IProjectAreaHandle getProjectArea() {
            return this;
        }

        public IDevelopmentLineHandle[] getDevelopmentLines() {
            return developmentLines.toArray(new IDevelopmentLineHandle[developmentLines.size()]);
        }

        public DevelopmentLine developmentLine(String name) {
            DevelopmentLine line = new DevelopmentLine(repository);
            developmentLines.add(line);
            return line;
        }

        /**
         * @param stateNames the states, each identified by the workflow's identifier and its index
         */
        public Workflow workflow(String identifier, String name, String... stateNames) {
            Workflow workflow = new Workflow(identifier, name, stateNames);
            workflows.add(workflow);
            return workflow;
        }

        public WorkItemType workItemType(String identifier, String displayName, Workflow workflow) {
            WorkItemType type = new WorkItemType(identifier, displayName, workflow);
            types.add(type);
            return type;
        }

        public Category category(String name) {
            Category category = new Category(repository, name);
            categories.add(category);
            return category;
        }

        /**
         * @param nullName the literal that stands for no severity
         */
        public ProjectArea severities(String nullName, String... names) {
            severity.literals(nullName, names);
            return this;
        }

        public Attribute attribute(String identifier, String displayName, boolean builtIn) {
            Attribute attribute = new Attribute(repository, identifier, displayName, builtIn);
            attributes.add(attribute);
            return attribute;
        }

        public WorkItem workItem(WorkItemType type, String summary) {
            WorkItem workItem = new WorkItem(this, ++repository.lastWorkItemId, type, summary);
            workItems.add(workItem);
            return workItem;
        }

        /**
         * @param owner the owner of a personal query, null for one shared with this project area
         */
        public Query query(Contributor owner, String name, Predicate<IWorkItem> condition) {
            Query query = new Query(this, owner, name, condition);
            queries.add(query);
            return query;
        }
    }

    public static class DevelopmentLine extends Item implements IDevelopmentLine {
        final List<Iteration> iterations = new ArrayList<Iteration>();

        DevelopmentLine(InMemoryRepository repository) {
            super(repository);
        }

        public IIterationHandle[] getIterations() {
            return iterations.toArray(new IIterationHandle[iterations.size()]);
        }

        public Iteration iteration(String name) {
            Iteration iteration = new Iteration(repository, name);
            iterations.add(iteration);
            return iteration;
        }
    }

    public static class Iteration extends Item implements IIteration {
        final String name;
        final List<Iteration> children = new ArrayList<Iteration>();
        boolean archived;

        Iteration(InMemoryRepository repository, String name) {
            super(repository);
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isArchived() {
            return archived;
        }

        public IIterationHandle[] getChildren() {
            return children.isEmpty() ? null : children.toArray(new IIterationHandle[children.size()]);
        }

        public Iteration child(String name) {
            Iteration child = new Iteration(repository, name);
            children.add(child);
            return child;
        }

        public Iteration archive() {
            archived = true;
            return this;
        }
    }

    public static class Workflow implements IWorkflowInfo {
        final String identifier;
        final String name;
        final Map<Identifier<IState>, String> states = new LinkedHashMap<Identifier<IState>, String>();

        Workflow(String identifier, String name, String... stateNames) {
            this.identifier = identifier;
            this.name = name;
            for (int i = 0; i < stateNames.length; i++) {
                // State identifiers are made up here from the workflow identifier and the index,
                // for example workflow wf with states Open and Done gives wf.state.0 and
                // wf.state.1, not the identifiers a real process template defines.
                states.put(Identifier.create(IState.class, identifier + ".state." + i), stateNames[i]);
            }
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getName() {
            return name;
        }

        @SuppressWarnings("unchecked")
        public Identifier<IState>[] getAllStateIds() {
            return states.keySet().toArray(new Identifier[states.size()]);
        }

        public String getStateName(Identifier<IState> state) {
            return states.get(state);
        }

        Identifier<IState> state(String stateName) {
            for (Map.Entry<Identifier<IState>, String> state : states.entrySet()) {
                if (state.getValue().equals(stateName)) {
                    return state.getKey();
                }
            }
            throw new IllegalArgumentException("No state " + stateName + " in " + identifier);
        }
    }

    public static class WorkItemType implements IWorkItemType {
        final String identifier;
        final String displayName;
        final Workflow workflow;

        WorkItemType(String identifier, String displayName, Workflow workflow) {
            this.identifier = identifier;
            this.displayName = displayName;
            this.workflow = workflow;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public static class Category extends Item implements ICategory {
        final String name;

        Category(InMemoryRepository repository, String name) {
            super(repository);
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * An attribute; one with literals is also its own enumeration.
     */
    public static class Attribute extends Item implements IAttribute, IEnumeration<Literal> {
        final String identifier;
        final String displayName;
        final boolean builtIn;
        final List<Literal> literals = new ArrayList<Literal>();

        Attribute(InMemoryRepository repository, String identifier, String displayName, boolean builtIn) {
            super(repository);
            this.identifier = identifier;
            this.displayName = displayName;
            this.builtIn = builtIn;
        }

        /**
         * @param nullName the literal that stands for no value, first in the enumeration
         */
        public Attribute literals(String nullName, String... names) {
            // Literal identifiers are made up the same way: attribute sev with null name None and
            // names High, Low gives sev.literal.null, sev.literal.0 and sev.literal.1.
            literals.add(new Literal(identifier + ".literal.null", nullName));
            for (int i = 0; i < names.length; i++) {
                literals.add(new Literal(identifier + ".literal." + i, names[i]));
            }
            return this;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isBuiltIn() {
            return builtIn;
        }

        public Object getNullValue(IAuditableCommon auditableCommon, IProgressMonitor monitor) {
            return literals.isEmpty() ? null : literals.get(0).identifier;
        }

        public ILiteral findEnumerationLiteral(Identifier<? extends ILiteral> identifier) {
            return literal(identifier.getStringIdentifier(), true);
        }

        public List<Literal> getEnumerationLiterals() {
            return Collections.unmodifiableList(literals);
        }

        Literal literal(String key, boolean byIdentifier) {
            for (Literal literal : literals) {
                if ((byIdentifier ? literal.identifier.getStringIdentifier() : literal.name).equals(key)) {
                    return literal;
                }
            }
            throw new IllegalArgumentException("No literal " + key + " in " + identifier);
        }
    }

    public static class Literal implements ISeverity {
        final Identifier<ISeverity> identifier;
        final String name;

        Literal(String identifier, String name) {
            this.identifier = Identifier.create(ISeverity.class, identifier);
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Identifier<ISeverity> getIdentifier2() {
            return identifier;
        }
    }

    public static class WorkItem extends Item implements IWorkItem {
        final ProjectArea projectArea;
        final int id;
        final WorkItemType type;
        final String summary;
        final Map<IAttribute, Object> values = new LinkedHashMap<IAttribute, Object>();
        final List<IReference> parentReferences = new ArrayList<IReference>();
        Date modified = new Date();
        Category category;
        Iteration target;
        Identifier<IState> state;
        Identifier<ISeverity> severity;

        WorkItem(ProjectArea projectArea, int id, WorkItemType type, String summary) {
            super(projectArea.repository);
            this.projectArea = projectArea;
            this.id = id;
            this.type = type;
            this.summary = summary;
            this.state = type.workflow.getAllStateIds()[0];
            this.severity = projectArea.severity.literals.isEmpty() ? null : projectArea.severity.literals.get(0).identifier;
        }

        public WorkItem modified(Date modified) {
            this.modified = modified;
            return this;
        }

        public WorkItem category(Category category) {
            this.category = category;
            return this;
        }

        public WorkItem target(Iteration target) {
            this.target = target;
            return this;
        }

        public WorkItem state(String stateName) {
            this.state = type.workflow.state(stateName);
            return this;
        }

        public WorkItem severity(String name) {
            this.severity = projectArea.severity.literal(name, false).identifier;
            return this;
        }

        /**
         * Sets a custom attribute: a literal of an enumeration by its name, a contributor, or text.
         */
        public WorkItem value(Attribute attribute, Object value) {
            values.put(attribute, attribute.literals.isEmpty() || !(value instanceof String) ? value
                    : attribute.literal((String) value, false).identifier);
            return this;
        }

        /**
         * Links this item to its parent; the link's comment starts with the parent's number.
         */
        public WorkItem parent(WorkItem parent) {
            final String comment = parent.id + ": " + parent.summary;
            parentReferences.add(new IReference() {
                public boolean isItemReference() {
                    return true;
                }
                public String getComment() {
                    return comment;
                }
            });
            return this;
        }

        public int getId() {
            return id;
        }

        public IProjectAreaHandle getProjectArea() {
            return projectArea;
        }

        public String getHTMLSummary() {
            return summary;
        }

        public Date modified() {
            return modified;
        }

        public ICategoryHandle getCategory() {
            return category;
        }

        public IIterationHandle getTarget() {
            return target;
        }

        public Identifier<IState> getState2() {
            return state;
        }

        public Identifier<ISeverity> getSeverity() {
            return severity;
        }

        public String getWorkItemType() {
            return type.identifier;
        }

        public List<IAttributeHandle> getCustomAttributes() {
            // Every non-built-in attribute of the project area is listed, whatever the item's type
            // and whether or not the item has a value for it.
            List<IAttributeHandle> custom = new ArrayList<IAttributeHandle>();
            for (Attribute attribute : projectArea.attributes) {
                if (!attribute.builtIn) {
                    custom.add(attribute);
                }
            }
            return custom;
        }

        public boolean hasAttribute(IAttribute attribute) {
            return values.containsKey(attribute);
        }

        public Object getValue(IAttribute attribute) {
            return values.get(attribute);
        }
    }

    public static class Query extends Item implements IQueryDescriptor {
        final ProjectArea projectArea;
        final Contributor owner;
        final String name;
        final Predicate<IWorkItem> condition;

        Query(ProjectArea projectArea, Contributor owner, String name, Predicate<IWorkItem> condition) {
            super(projectArea.repository);
            this.projectArea = projectArea;
            this.owner = owner;
            this.name = name;
            this.condition = condition;
        }

        public String getName() {
            return name;
        }
    }
}

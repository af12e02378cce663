/*
 * Builds an InMemoryRepository for one URL holding a contributor and a project area. The project
 * area has a defect type with its own workflow, severities, two custom attributes, an epic and a
 * child defect, plus a personal query owned by the contributor. RTCClientHelper then logs in with
 * the same user id, password and URL, looks up the project area by the name given here, and runs
 * the query by its saved name. It prints each item's fields and custom attributes, then logs out.
 * The strings shared between the setup and the helper calls must match exactly for the lookups to
 * find anything.
 */
package com.torrotix.examples;

import com.ibm.team.process.common.IProjectArea;
import com.torrotix.stubs.rtc.InMemoryRepository;
import com.torrotix.stubs.rtc.InMemoryRepository.Attribute;
import com.torrotix.stubs.rtc.InMemoryRepository.Contributor;
import com.torrotix.stubs.rtc.InMemoryRepository.ProjectArea;
import com.torrotix.stubs.rtc.InMemoryRepository.WorkItem;
import com.torrotix.stubs.rtc.InMemoryRepository.WorkItemType;
import com.torrotix.urelease.plugin.rtc.plain.api.RTCClientHelper;
import com.torrotix.urelease.plugin.rtc.plain.api.models.RTCCustomAttribute;
import com.torrotix.urelease.plugin.rtc.plain.api.models.RTCWorkItem;

import java.util.Collections;

/**
 * Reads the work items of a personal query, with their custom attributes, through RTCClientHelper.
 */
public class WorkItemExample {

    public static void main(String[] args) throws Exception {
        // The host's part: a work item repository filled through the stand-in's builder.
        String url = "https://rtc.example/ccm";
        // The same url string is passed to helper.login below.
        InMemoryRepository repository = new InMemoryRepository(url);
        // The id "ann" and password "secret" are the credentials that login uses below.
        Contributor ann = repository.contributor("ann", "Ann Smith", "secret");
        ProjectArea payments = repository.projectArea("Payments Project");
        WorkItemType defect = payments.workItemType("defect", "Defect",
                payments.workflow("bugWorkflow", "Bug Workflow", "New", "In Progress", "Resolved"));
        // "Major", used for the defect below, is one of these severities.
        payments.severities("Unclassified", "Minor", "Major");
        Attribute risk = payments.attribute("risk", "Risk", false);
        Attribute reviewer = payments.attribute("reviewer", "Reviewer", false);
        // The epic gets no state, severity, target or parent, so it is printed without a parent.
        WorkItem epic = payments.workItem(defect, "Checkout rework");
        payments.workItem(defect, "Login fails").state("In Progress").severity("Major")
                .target(payments.developmentLine("Main").iteration("Sprint 1"))
                .value(risk, "High").value(reviewer, ann).parent(epic);
        // The query belongs to the contributor who logs in below. Its predicate returns true for
        // every item it is given.
        payments.query(ann, "Open defects", item -> true);

        RTCClientHelper helper = new RTCClientHelper();
        helper.login("ann", "secret", url);
        // The name must equal the one given to repository.projectArea above.
        IProjectArea project = helper.getProjectAreaByName("Payments Project");
        // "Open defects" must equal the name the query was saved under.
        for (RTCWorkItem item : helper.getWorkAllItemsFromQueryWithCustomAttributes(project, "Open defects",
                Collections.<String>emptyList(), null)) {
            System.out.println("#" + item.getId() + " " + item.getSummary() + " [" + item.getStatus() + ", "
                    + item.getSeverity() + ", " + item.getPlannedFor() + "] " + item.getTarget()
                    + (item.getParentId() == null ? "" : " parent #" + item.getParentId()));
            // Prints one indented line per custom attribute the helper returned for the item.
            for (RTCCustomAttribute attribute : item.getCustomAttributes()) {
                System.out.println("    " + attribute.getName() + " = " + attribute.getValue());
            }
        }
        // Logs out only after every item has been printed.
        helper.logout();
    }
}

/*
 * Lists Jenkins jobs through JenkinsRestHelper, turns each one into a JenkinsJob, and records each
 * job's build parameters as a PropSheetDef keyed by job name. getJenkinsJobs builds an anonymous
 * JenkinsExtractor whose two-argument extractList reads the root job listing, descends into folder
 * entries, and skips multibranch projects. For every other job it fetches that job's own JSON. It
 * then runs extractProps before extractItem, so the job's parameter sheet is already in
 * processPropertiesDef when the item is built. The map belongs to the factory and is shared by
 * every extractor it creates. Subclasses decide how the resulting jobs are synced through
 * syncJobTemplate.
 */
package com.torrotix.urelease.integration.jenkins;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.release.rest.models.PropDefAllowedValue;
import com.torrotix.release.rest.models.internal.IntegrationProvider;
import com.torrotix.release.rest.models.internal.PropDef;
import com.torrotix.release.rest.models.internal.PropSheetDef;
import com.torrotix.urelease.rest.JenkinsJob;
import com.torrotix.urelease.rest.JenkinsRestHelper;
import com.torrotix.urelease.rest.Rester;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class EntityFactory {
	
	/*
	 * Class Variables
	 */
	
	public static final String ORDER_BY = "order_by";
	public static final String PAGE_SIZE = "page_size";
	public static final String PAGE = "page";
	private static final String JENKINS_API_URL_SUFFIX = "/api/json?pretty=true";
	/**
	 * Each factory keeps the timeout it was constructed with for its listing requests.
	 */
	private int timeout=0;
	/**
	 * These are matched against each parameter definition's "type" field. The comparison ignores
	 * case when choosing the target type, but extractDefaultValueFromJSON compares them exactly.
	 */
	private static String  STRING_PARAM = "StringParameterDefinition";
	private static String  RUN_PARAM = "RunParameterDefinition";
	private static String  BOOLEAN_PARAM = "BooleanParameterDefinition";
	private static String  CHOICE_PARAM = "ChoiceParameterDefinition";
	private static String  TEXT_PARAM = "TextParameterDefinition";
	private static String  PASSWORD_PARAM = "PasswordParameterDefinition";
	private static String  FILE_PARAM = "FileParameterDefinition";
	private static String  CREDENTIAL_PARAM = "CredentialsParameterDefinition";
	
	/*
	 * Instance Variables
	 */
	
	protected Rester rester;
	protected IntegrationProvider provider;
	protected JenkinsRestHelper jenkinsRestHelper;
	
	/*
	 * Abstract Methods
	 */
	protected abstract void syncJobTemplate(List<JenkinsJob> jobs);

	
	
	/**
	 * Holds one sheet per job name, accumulated over every listing this factory runs; a later
	 * sheet for the same name replaces the earlier one.
	 */
	private Map<String,PropSheetDef> processPropertiesDef = new HashMap<String,PropSheetDef>();
	public Map<String,PropSheetDef> getProcessPropertiesMap() {
		return processPropertiesDef;
	}
	
	/*
	 * Constructors
	 */
	
	public EntityFactory(Rester rester, int overriddenTimeout) {
		this.rester = rester;
		this.timeout=overriddenTimeout;
	}
	
	
	
	/**
	 * Generic pagination support across all resources 
	 */
	public static String getPaginationURL(String orderby, int pageNo, int pageSize, String URL) {
		if(orderby != null || pageSize != 0) {
			URL += "?";
		}
		if(orderby != null) {
			URL += ORDER_BY + "=" + orderby + "&";
		}
		if(pageSize != 0) {
			URL += PAGE_SIZE + "=" + pageSize + "&" + PAGE + "=" + pageNo;
		}
		return URL;
	}
	
	public EntityFactory(String jenkinsURL, String userName, String password, int overriddenTimeout) {
		
        //Build a Jenkins helper instance
		jenkinsRestHelper = new JenkinsRestHelper(jenkinsURL, userName, password, true);
		timeout=overriddenTimeout;
	}
	
	/**
	 * Reads the configured Jenkins root URL plus the JSON API suffix. Each call makes a new
	 * extractor, so the returned list holds only this call's jobs.
	 */
	public List<JenkinsJob> getJenkinsJobs(String jenkinsHostname){
        
        final String key = "jobs";
        		
		return new JenkinsExtractor<JenkinsJob>(JENKINS_API_URL_SUFFIX){
			@Override
			public JenkinsJob extractItem(JSONObject jenkinsJobInfo) {
				JenkinsJob jenkinsJob = new JenkinsJob(jenkinsJobInfo);
				// The whole shared map is attached, but only to jobs that produced a parameter
				// sheet in extractProps.
				if(processPropertiesDef !=null && processPropertiesDef.containsKey(jenkinsJob.getName())){
					jenkinsJob.setProcessPropertiesDef(processPropertiesDef);
				}
				Integer nextBuild = JSONUtilities.getIntegerFromJsonObject(jenkinsJobInfo, "nextBuildNumber");
				Integer processRequestIdList = JSONUtilities.getIntegerFromJsonObject(jenkinsJobInfo, "nextBuildNumber");
				String joburl = JSONUtilities.getStringFromJsonObject(jenkinsJobInfo, "url");
				jenkinsJob.setNextBuild(nextBuild);
				jenkinsJob.setProcessRequestIdList(processRequestIdList);
				jenkinsJob.setUrl(joburl);
				return jenkinsJob;
			
			}
		}.extractList(key, jenkinsRestHelper.getJenkinsUrl() + JENKINS_API_URL_SUFFIX);
	}
	
	

	
	/**
	 * The following class extracts the data received from the Jenkins API
	 * @param <T> Resource type - Model of the data e.g job template 
	 */
	public abstract class JenkinsExtractor<T> {
		
		String urlSuffix;
		/**
		 * The two-argument extractList appends here across its recursive calls, so jobs found
		 * inside folders land in the same list as top-level jobs.
		 */
		List<T> result = new ArrayList<T>();
		String jenkinsFolderJobClassName = "com.cloudbees.hudson.plugins.folder.Folder";//Used in case we are implementing a folder structure like jenkins
		//Holds the distinct job type in jenkins
		String jenkinsMultiBranchProjectJobClassName = "org.jenkinsci.plugins.workflow.multibranch.WorkflowMultiBranchProject";
		/**
		 * @param urlSuffix The url to append at the end of the resource endpoint to get the data.
		 */
		public JenkinsExtractor(String urlSuffix) {
			this.urlSuffix = urlSuffix;
		}
		 
		/**
		 * Call the specific extract item function to process each object and add to a list
		 * @param key the main key of the json response that holds the array of resource data
		 * @return list of var extracted
		 */
		public List<T> extractList(String key){
			// This variant fills a fresh local list and passes urlSuffix itself to getJobs as the
			// listing address.
			List<T> result = new ArrayList<T>();
			try {
            	JSONObject jenkinsAllJobs = jenkinsRestHelper.getJobs(urlSuffix, timeout);
                JSONArray jsonArr = (JSONArray) jenkinsAllJobs.get(key);
                String jenkinsJobURL= "";
                for (int i = 0; i < jsonArr.length(); i++) {
                	JSONObject jobJsonObj = (JSONObject) jsonArr.get(i);
                	// Each job's own JSON is fetched from the url the listing gives for it, with
                	// the API suffix appended.
                	jenkinsJobURL = jobJsonObj.getString("url") + urlSuffix;
                	JSONObject jsonObjResponse = jenkinsRestHelper.getEachJob(jenkinsJobURL);
                    extractProps(jsonObjResponse);
                    result.add(extractItem(jsonObjResponse));                    
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Call the specific extract item function to process each object and add to a list.
		 * Implemented for supporting folder structure which is similar to Jenkins.
		 * @param key the main key of the json response that holds the array of resource data
		 * @return list of var extracted
		 */
		public List<T> extractList(String key, String jenkinsProjectURL){
			try {
            	JSONObject jenkinsAllJobs = jenkinsRestHelper.getJobs(jenkinsProjectURL, timeout);
                JSONArray jsonArr = (JSONArray) jenkinsAllJobs.get(key);
                String jenkinsJobURL= "";
                for (int i = 0; i < jsonArr.length(); i++) {
                	JSONObject jobJsonObj = (JSONObject) jsonArr.get(i);
                	String jenkinsJobClass = jobJsonObj.getString("_class");
                	// For a folder, the folder's URL plus suffix is listed under the same "jobs"
                	// key. The recursive call adds into the shared result, so its return value is
                	// not needed here.
                	if(jenkinsJobClass.equals(jenkinsFolderJobClassName)){
                		String folderProjectURL = jobJsonObj.getString("url") + urlSuffix;
                		extractList("jobs",folderProjectURL);
                	}else if(jenkinsJobClass.equals(jenkinsMultiBranchProjectJobClassName)){
                		// Multibranch projects only produce a console message and add nothing to
                		// the result.
                		System.out.println("This feature(Multibranch Pipeline) is not supported yet.");
                	}else{
                		jenkinsJobURL = jobJsonObj.getString("url") + urlSuffix;
                    	JSONObject jsonObjResponse = jenkinsRestHelper.getEachJob(jenkinsJobURL);
                    	extractProps(jsonObjResponse);
                    	result.add(extractItem(jsonObjResponse));                    
                	}
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Scans the job's "property" array and passes each entry that has parameterDefinitions on
		 * to be stored. Any exception is printed and swallowed, so the caller still builds the
		 * item; the job then has no sheet unless one was stored earlier. When several entries
		 * carry definitions, the last one stored wins for that job name.
		 */
		private void extractProps(JSONObject jobJsonObj){
			JSONArray jsonActionArray = null;
			JSONArray propertyArray = null;
			try{
				if(jobJsonObj.has("property")){
					propertyArray = jobJsonObj.getJSONArray("property");
					for(int j =0;j<propertyArray.length();j++){
						JSONObject jsonPropItem = propertyArray.getJSONObject(j);
		            	if(jsonPropItem.has("parameterDefinitions")){
		            		JSONArray jsonProps = jsonPropItem.getJSONArray("parameterDefinitions");
		            		fillJenkinsJobPropertiesMap(jobJsonObj,jsonProps); 
		            	}
					}
				}
            	
            	
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Turns each definition into an optional, visible PropDef with an empty pattern and the
		 * description as its label. A missing name, type or description makes getString throw.
		 * That aborts the whole sheet, because the map is only updated after the loop.
		 */
		private void fillJenkinsJobPropertiesMap(JSONObject jenkinsJob,JSONArray paramDefsArray) throws JSONException{
				
						
			String jobName = jenkinsJob.getString("name");
		
			PropSheetDef propSheetDef = new PropSheetDef();
			List<PropDef> propDefs = new ArrayList<PropDef>();
			
			for (int j = 0; j < paramDefsArray.length(); j++) {
				String jenkinsParamType = null;				
				String paramType = null;
				String paramName = null;
				String paramDesc = null;
				String paramValue = null;
				JSONObject jobInfo = paramDefsArray.getJSONObject(j);
				jenkinsParamType = jobInfo.getString("type");
				paramName = jobInfo.getString("name");
				paramDesc = jobInfo.getString("description");

				paramType = getUCREquivalentOfJenkinsParamType(jenkinsParamType);
				
				List<PropDefAllowedValue> propDefAllowedValuesList = new ArrayList<PropDefAllowedValue>();
				//special case of choicetype
				if(jobInfo.has("choices")){
					
					JSONArray propDefAllowed = jobInfo.getJSONArray("choices");
					for (int i = 0; i < propDefAllowed.length(); i++) {
						// A non-string option would throw ClassCastException, and an empty choices
						// array makes get(0) below throw. Either way the exception is caught in
						// extractProps.
						String allowedValue = (String)propDefAllowed.get(i);
						PropDefAllowedValue propDefAllowedValue = new PropDefAllowedValue().setValue(allowedValue).setLabel("");
						propDefAllowedValuesList.add(propDefAllowedValue);
					}
					//By default for Choice parameter take the first element of the choice array field
					paramValue = (String)propDefAllowed.get(0);
				}
				JSONObject defaultValueJsonObject = JSONUtilities.getJsonObjectFromJsonObject(jobInfo,"defaultParameterValue");
				
				// The value comes from the defaultParameterValue object. It is an empty string
				// when that object or its value is absent.
				paramValue = getDefaultParamValue(defaultValueJsonObject,jenkinsParamType);
				
				PropDef propDef = new PropDef();
				propDef.setValue(paramValue);
				propDef.setRequired(false);
				
				propDef.setType(paramType);
				
				propDef.setName(paramName);
				propDef.setHidden(false);
				propDef.setPattern("");
				propDef.setLabel(paramDesc);
				propDef.setAllowedValues(propDefAllowedValuesList);
				
				propDefs.add(propDef);
			}
			
			// setPropDefs returns the sheet, which is why its result is reassigned.
			propSheetDef = propSheetDef.setPropDefs(propDefs);
			
			processPropertiesDef.put(jobName,propSheetDef);
		
		
		 }
		
		/**
		 * Implemented by the sub class
		 * @param jsonObjResponse
		 */
		public abstract T extractItem(JSONObject jsonObjResponse); 
		
	
		}
		
		/**
		 * Matching ignores case, so "booleanparameterdefinition" yields CHECKBOX. Password and
		 * credentials parameters both become SECURE. Any type not listed is reported on the
		 * console and treated as TEXT.
		 */
		private String getUCREquivalentOfJenkinsParamType(String jenkinsParamType)
			throws JSONException {
		String ucrParamType = null;

		if (jenkinsParamType.equalsIgnoreCase(STRING_PARAM))
		{
			ucrParamType = "TEXT"; // check if this translation works fine
		}
		else if (jenkinsParamType.equalsIgnoreCase(BOOLEAN_PARAM))
		{
			ucrParamType = "CHECKBOX";
		}
		else if (jenkinsParamType.equalsIgnoreCase(CHOICE_PARAM))
		{
			ucrParamType = "SELECT";
		}
		else if (jenkinsParamType.equalsIgnoreCase(TEXT_PARAM))
		{
			ucrParamType = "PARAGRAPH";
		}
		else if (jenkinsParamType.equalsIgnoreCase(PASSWORD_PARAM))
		{
			ucrParamType = "SECURE";
		}
		else if (jenkinsParamType.equalsIgnoreCase(FILE_PARAM))
		{
			// check if we can take the content of the file and paste it here upon resolving the actual path
			ucrParamType = "TEXTAREA";
		}
		else if (jenkinsParamType.equalsIgnoreCase(RUN_PARAM))
		{
			ucrParamType = "TEXT";
		}
		else if (jenkinsParamType.equalsIgnoreCase(CREDENTIAL_PARAM))
		{
			ucrParamType = "SECURE";
		}
		else 
		{
			System.out.println("Currently not supporting the parameter of type : "+jenkinsParamType);
			ucrParamType = "TEXT";
		}
		return ucrParamType;
	}
	
	
	/**
	 * A null object yields "", and the result is always trimmed, so "  abc " becomes "abc".
	 */
	private String getDefaultParamValue(JSONObject paramJsonObject,String jenkinsParamType) throws JSONException{
		String defaultParamValue = null;
		if(paramJsonObject != null){
			defaultParamValue = extractDefaultValueFromJSON(paramJsonObject,jenkinsParamType);
		}
		
		if(defaultParamValue == null){
			defaultParamValue = "";
		}
		return defaultParamValue.trim();
	}
	
	
	
	public IntegrationProvider getProvider() {
		return provider;
	}

	/**
	 * The subclass copies this provider onto each job it syncs, so it needs to be set before
	 * syncing.
	 */
	public void setProvider(IntegrationProvider provider) {
		this.provider = provider;
	}
	
	
	/**
	 * Run parameters combine the job name and build number: jobName "build" with number "42" gives
	 * "build#42". Boolean defaults are converted with String.valueOf, and every other type reads
	 * "value" as a string.
	 */
	private String extractDefaultValueFromJSON(JSONObject defaultParamJsonObject,String jenkinsParamType) throws JSONException{
		String value = null;
		if(jenkinsParamType.equals(RUN_PARAM)){
			String jenkinsJobNumber = JSONUtilities.getStringFromJsonObject(defaultParamJsonObject, "number");
			String jenkinsJobName = JSONUtilities.getStringFromJsonObject(defaultParamJsonObject, "jobName");
			value = jenkinsJobName+"#"+jenkinsJobNumber;
		}
		else if(jenkinsParamType.equals(BOOLEAN_PARAM)){
			value = String.valueOf((JSONUtilities.getBooleanFromJsonObject(defaultParamJsonObject, "value")));
		}
		else{
			value = JSONUtilities.getStringFromJsonObject(defaultParamJsonObject, "value");
		}
		
		
		return value;
		
	}
	
	

}

package com.privenex.uitasks;

import android.content.Context;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;
import java.util.Locale;

/**
 * One step of a stage, run against the root node of the current window. Subclasses put their logic
 * in onExecute. The find and search helpers read mRoot, so they give results only while execute is
 * running.
 */
public class TaskAction {


    public static String TAG = TaskAction.class.getSimpleName();

    protected Context mContext;
    boolean mRunning;
    TaskStage mStage;
    protected AccessibilityNodeInfo mRoot;
    protected UiTaskManager mManager;

    public TaskAction(TaskStage stage){
        mContext = UiTaskLib.getContext();
        mStage = stage;
        mManager = stage.getManager();
        mRunning = true;
    }

    protected void describeView(){
        UiTaskUtil.traverseNode(mRoot);
    }


    /**
     * mRoot is set for the duration of onExecute and cleared after a normal return, so the node is
     * not held between window events.
     */
    public TResult execute(AccessibilityNodeInfo root){
        mRoot = root;
        TResult result = onExecute();
        mRoot = null;
        return result;
    }

    protected AccessibilityNodeInfo findButtonById(String viewId){
        return UiTaskUtil.findButtonById(mRoot, viewId);
    }


    protected AccessibilityNodeInfo findButtonByText(String text){
        return UiTaskUtil.findButtonByText(mRoot, text);
    }

    protected AccessibilityNodeInfo findClickablePanelByChildText(String text){
        return UiTaskUtil.findClickablePanelByChildText(mRoot, text);
    }

    protected AccessibilityNodeInfo findClickablePanelByChildText(String text, String resourceName){
        return UiTaskUtil.findClickablePanelByChildTextAndResourceName(mRoot, text, resourceName);
    }

    /**
     * Looks up the Settings app's own id first, then the framework id. For label "button1" that is
     * "com.android.settings:id/button1", then "android:id/button1".
     */
    protected AccessibilityNodeInfo findSettingsButtonById(String label){
        AccessibilityNodeInfo node;
        node = UiTaskUtil.findButtonById(mRoot, "com.android.settings:id/"+ label);
        if(node == null){
            node = UiTaskUtil.findButtonById(mRoot, "android:id/"+ label);
        }
        return node;
    }

    /**
     * Same fallback as findSettingsButtonById. The "android:id/" lookup runs only when the
     * Settings id matches no nodes.
     */
    protected List<AccessibilityNodeInfo> findSettingsNodesById(AccessibilityNodeInfo root, String label){
        List<AccessibilityNodeInfo> list;
        list = root.findAccessibilityNodeInfosByViewId("com.android.settings:id/"+ label);
        if(list.isEmpty()){
            list = root.findAccessibilityNodeInfosByViewId("android:id/"+ label);
        }
        return list;
    }

    protected List<AccessibilityNodeInfo> findSettingsNodesById(String label){
        return findSettingsNodesById(mRoot, label);
    }


    protected AccessibilityNodeInfo findTextViewByText(String text){
        return UiTaskUtil.findTextViewByText(mRoot, text);
    }


    public Context getContext() {
        return mContext;
    }

    /**
     * Goes through the stage, not mManager, so it works only while the stage reference is set.
     * release() clears it.
     */
    public UiTaskManager getManager() {
        return getStage().getManager();
    }

    protected AccessibilityNodeInfo getRoot() {
        return mRoot;
    }

    protected String getSettingsString(String id){
        return UiTaskUtil.getString(id, UiTaskUtil.PACKAGE_SETTINGS);
    }

    public TaskStage getStage() {
        return mStage;
    }

    protected String getString(int id){
        return mContext.getResources().getString(id);
    }

    protected String getSystemLocalizedString(int id){
        return UiTaskUtil.getLocalizedResources(mContext, Locale.getDefault()).getString(id);

    }

    protected String getSystemString(String id){
        return UiTaskUtil.getString(id, UiTaskUtil.PACKAGE_SYSTEM);
    }

    public void initialize(){

    }

    public boolean isRunning(){
        synchronized (this) {
            return mRunning;
        }
    }

    /**
     * TaskStage.executeActions calls methods on this result, so subclasses must return a TResult,
     * not null.
     */
    protected TResult onExecute(){
        return null;
    }

    protected void performClick(AccessibilityNodeInfo node){
        node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /**
     * Synchronized with isRunning. After this call, getManager() and getStage() can no longer
     * reach the stage or manager.
     */
    public void release(){
        synchronized (this) {
            mRunning = false;
            mManager = null;
            mStage = null;
        }
    }

    protected void searchAllButtons(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> list, List<String> blackList){
        UiTaskUtil.searchAllButtons(node, list, blackList);
    }

    protected AccessibilityNodeInfo searchButtonByText(String text){
        return UiTaskUtil.searchButtonByText(mRoot, text);
    }

    protected AccessibilityNodeInfo searchButtonNotHavingText(List<String> blackList){
        return UiTaskUtil.searchButtonNotHavingText(mRoot, blackList);
    }

    protected AccessibilityNodeInfo searchPanelByChildText(String text){
        return UiTaskUtil.searchPanelByChildText(mRoot, text);
    }


}

/*
 * Every search is a recursive pre-order walk, so the root is tested first and children follow in
 * index order. A null child simply ends its branch. The text helpers lowercase both sides in the
 * default locale, and an empty search text never matches anything. The string lookups log their
 * failures and return null instead of throwing.
 */
package com.privenex.uitasks;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches of an AccessibilityNodeInfo tree (walked node by node), and strings read from other
 * installed packages. The find methods match a whole text (ignoring case), the search methods a
 * part of it.
 */
public class UiTaskUtil {
    /**
     * Log tag used by traverseNode.
     */
    public static String TAG = UiTaskUtil.class.getSimpleName();

    public static final String PACKAGE_SETTINGS = "com.android.settings";
    public static final String PACKAGE_SYSTEM = "android";

    /**
     * Node kinds a search can be restricted to. KIND_ANY, or any unknown value, accepts every
     * node.
     */
    private static final int KIND_ANY = 0;
    private static final int KIND_BUTTON = 1;
    private static final int KIND_TEXT_VIEW = 2;

    /**
     * Any clickable node counts as a button, e.g. a clickable layout row. So does a non-clickable
     * node whose class name ends in "Button".
     */
    private static boolean isButton(AccessibilityNodeInfo node) {
        CharSequence cls = node.getClassName();
        return node.isClickable() || (cls != null && cls.toString().endsWith("Button"));
    }

    private static boolean isKind(AccessibilityNodeInfo node, int kind) {
        if (kind == KIND_BUTTON) return isButton(node);
        if (kind == KIND_TEXT_VIEW) return node.getClassName() != null && node.getClassName().toString().endsWith("TextView");
        return true;
    }

    /**
     * Example: "force stop" matches a node text "FORCE STOP" when whole is true, and also "Force
     * stop app" when whole is false.
     */
    private static boolean textMatches(AccessibilityNodeInfo node, String text, boolean whole) {
        if (text == null || text.isEmpty() || node.getText() == null) return false;
        String nodeText = node.getText().toString().toLowerCase();
        return whole ? nodeText.equals(text.toLowerCase()) : nodeText.contains(text.toLowerCase());
    }

    /**
     * First node, depth first, of the kind whose view id equals viewId (when given) and whose text
     * matches text (when given).
     */
    private static AccessibilityNodeInfo search(AccessibilityNodeInfo node, String viewId, String text, boolean whole, int kind) {
        if (node == null) return null;
        // A null viewId or text leaves that test out. viewId is compared with the node's full
        // resource name, which has the "package:id/name" form.
        if (isKind(node, kind)
                && (viewId == null || viewId.equals(node.getViewIdResourceName()))
                && (text == null || textMatches(node, text, whole))) {
            return node;
        }
        // getChild can return null, which the null check at the top of the search turns into "not
        // found".
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = search(node.getChild(i), viewId, text, whole, kind);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The nearest clickable node at or above the first node whose text matches.
     */
    private static AccessibilityNodeInfo clickableParent(AccessibilityNodeInfo node) {
        // Returns the node itself if it is clickable, and null if nothing up to the root is
        // clickable or the input was null.
        while (node != null && !node.isClickable()) {
            node = node.getParent();
        }
        return node;
    }

    public static AccessibilityNodeInfo findButtonById(AccessibilityNodeInfo root, String viewId) {
        // Text is null here, so only the id and the button kind decide the match.
        return search(root, viewId, null, true, KIND_BUTTON);
    }

    public static AccessibilityNodeInfo findButtonByText(AccessibilityNodeInfo root, String text) {
        // The guard matters because a null text in search means "any text", which would return the
        // first button in the tree.
        if (text == null) return null;
        return search(root, null, text, true, KIND_BUTTON);
    }

    public static AccessibilityNodeInfo findClickablePanelByChildText(AccessibilityNodeInfo root, String text) {
        if (text == null) return null;
        return clickableParent(search(root, null, text, true, KIND_ANY));
    }

    public static AccessibilityNodeInfo findClickablePanelByChildTextAndResourceName(AccessibilityNodeInfo root, String text, String resourceName) {
        if (text == null) return null;
        // resourceName must be the id of the matching text node itself, not of the clickable panel
        // returned.
        return clickableParent(search(root, resourceName, text, true, KIND_ANY));
    }

    public static AccessibilityNodeInfo findTextViewByText(AccessibilityNodeInfo root, String text) {
        if (text == null) return null;
        return search(root, null, text, true, KIND_TEXT_VIEW);
    }

    /**
     * Resources of the system in the given locale.
     */
    public static Resources getLocalizedResources(Context context, Locale locale) {
        // The configuration is copied so the context's own resources keep their locale.
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(locale);
        return context.createConfigurationContext(conf).getResources();
    }

    /**
     * A string of another installed package by its resource name, e.g. ("force_stop",
     * PACKAGE_SETTINGS). Null when the package or the string is not there.
     */
    public static String getString(String name, String packageName) {
        try {
            // Package "android" uses the system resources. Other packages go through the package
            // manager, which throws for a missing package, and that exception is caught below. A
            // getContext() that is still null because init was not called ends here as well.
            Resources res = PACKAGE_SYSTEM.equals(packageName) ? Resources.getSystem()
                    : UiTaskLib.getContext().getPackageManager().getResourcesForApplication(packageName);
            int id = res.getIdentifier(name, "string", packageName);
            // getIdentifier returns 0 when the name is unknown.
            return (id == 0) ? null : res.getString(id);
        } catch (Exception e) {
            LogHelper.logx(e);
            return null;
        }
    }

    /**
     * Adds every button under node whose text is none of blackList (ignoring case).
     */
    public static void searchAllButtons(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> list, List<String> blackList) {
        // Buttons are added in pre-order, so the list follows the tree order.
        if (node == null) return;
        if (isButton(node) && !inList(node, blackList)) {
            list.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            searchAllButtons(node.getChild(i), list, blackList);
        }
    }

    private static boolean inList(AccessibilityNodeInfo node, List<String> blackList) {
        // Blacklist entries must match a node's whole text, ignoring case. An empty blacklist lets
        // every button through.
        for (String text : blackList) {
            if (textMatches(node, text, true)) return true;
        }
        return false;
    }

    public static AccessibilityNodeInfo searchButtonByText(AccessibilityNodeInfo root, String text) {
        if (text == null) return null;
        // Partial match: "stop" finds a button labelled "Force stop".
        return search(root, null, text, false, KIND_BUTTON);
    }

    public static AccessibilityNodeInfo searchButtonNotHavingText(AccessibilityNodeInfo root, List<String> blackList) {
        List<AccessibilityNodeInfo> list = new ArrayList<>();
        searchAllButtons(root, list, blackList);
        // The first button in tree order whose text is not blacklisted, or null if every button is
        // blacklisted.
        return list.isEmpty() ? null : list.get(0);
    }

    public static AccessibilityNodeInfo searchPanelByChildText(AccessibilityNodeInfo root, String text) {
        if (text == null) return null;
        return clickableParent(search(root, null, text, false, KIND_ANY));
    }

    /**
     * Logs the tree under node, one line per node, indented by depth.
     */
    public static void traverseNode(AccessibilityNodeInfo node) {
        traverseNode(node, "");
    }

    private static void traverseNode(AccessibilityNodeInfo node, String indent) {
        if (node == null) return;
        LogHelper.log(TAG, indent + node.getClassName() + " id=" + node.getViewIdResourceName()
                + " text=" + node.getText() + " clickable=" + node.isClickable() + " enabled=" + node.isEnabled());
        for (int i = 0; i < node.getChildCount(); i++) {
            // Each level adds two spaces of indent.
            traverseNode(node.getChild(i), indent + "  ");
        }
    }
}

/*
 * The report kinds a SendBundleInfo can carry; only Error exists.
 */
package com.jalvibex.library.data;

public enum IssueType {
    Error
}

/*
 * Plain holder for one row of the folder chooser: a display name, a drawable resource id, a path,
 * a permission string such as "rwx" and a type tag. FolderChooserDialog fills it through the
 * setters and FileListAdapter reads it back.
 */
package com.jalrito.screenrecorder.view;

public class FileItem {

    private String name;
    /**
     * Null for storage and folder rows; FolderChooserDialog sets "up" or "root" only on the first
     * row of a listing and branches on it when that row is clicked.
     */
    private String type;
    private  int iconRes;
    private String path;
    private String permissions;
    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getPath() {
        return path;
    }

    public String getPermissions() {
        return permissions;
    }


    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public void setType(String type) {
        this.type = type;
    }


}

/*
 * Supplies the content item count that AdLayout uses to place ads.
 */
package com.jalrito.advertisement.paging;

public interface ItemSource {
    int getCount();
}

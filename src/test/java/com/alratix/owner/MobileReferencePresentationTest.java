/*
 * Checks the static predicates of MobileReferencePresentation on sample paths: when the product
 * catalog and the category tree apply given a flag and a label, which payroll paths count for
 * ordering, and that enabled rejects a path with a query and null.
 */
package com.alratix.owner;

import static com.alratix.owner.MobileReferencePresentation.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MobileReferencePresentationTest {
    @Test
    public void catalogAndTreeFollowLegacyRequest() {
        assertTrue(productCatalog("/retail/products", true, ""));
        assertTrue(productCatalog("/retail/products", false, "商品"));
        // With the flag off, the label alone decides whether the catalog applies.
        assertFalse(productCatalog("/retail/products", false, "其他"));
        assertTrue(categoryTree("/retail/products/categories", false));
        assertFalse(categoryTree("/retail/products/categories", true));
    }

    @Test
    public void orderingAndEnabledPaths() {
        assertTrue(ordering("/retail/payroll/2"));
        assertFalse(ordering("/retail/payrolls"));
        assertTrue(enabled("/retail/inventory/losses"));
        assertFalse(enabled("/retail/reports?x=1"));
        assertFalse(enabled(null));
    }
}

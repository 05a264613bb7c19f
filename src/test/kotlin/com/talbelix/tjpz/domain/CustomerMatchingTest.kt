/*
 * Checks how customer codes are found from typed or scanned text. CustomerEnCode maps the digits
 * after a code's letter prefix to letters; CustomerMatcher.candidates lists matches by code and
 * name, then by alias; exact resolves one customer by alias, code or that letter code.
 * parseComposite splits a "CODE(ALIAS)" entry. All cases share three cached codes and one alias
 * that points to A5600.
 */
package com.talbelix.tjpz.domain

import com.talbelix.tjpz.data.local.CachedCustomerAlias
import com.talbelix.tjpz.data.local.CachedCustomerCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CustomerMatchingTest {
    private val customers = listOf(
        CachedCustomerCode("NY01729", "Blue Lake", "7", 0),
        CachedCustomerCode("A5600", "Acme", "3", 0),
        CachedCustomerCode("A5601", "Acme Two", "2", 0),
    )
    private val aliases = listOf(CachedCustomerAlias("ACME-EAST", "A5600", 1))

    @Test
    fun englishCodeMapsDigitsAfterPrefix() {
        // The input is trimmed and the NY prefix dropped, and the digits 0,1,7,2,9 become
        // A,B,H,C,K.
        assertEquals("ABHCK", CustomerEnCode.of(" ny01729 "))
        // Digits 5600 become F,G,A,A.
        assertEquals("FGAA", CustomerEnCode.of("A5600"))
        // B123, a bare prefix and a non-digit tail all give an empty string.
        assertEquals("", CustomerEnCode.of("B123"))
        assertEquals("", CustomerEnCode.of("NY"))
        assertEquals("", CustomerEnCode.of("A12X"))
    }

    @Test
    fun candidatesListCodesThenAliases() {
        // "ACME" matches the names of A5600 and A5601 first, then the alias, shown as code(alias).
        val c = CustomerMatcher.candidates(customers, aliases, "ACME")
        assertEquals(listOf("A5600", "A5601", "A5600(ACME-EAST)"), c.map { it.display })
        // ABHC is a prefix of NY01729's letter code ABHCK, so candidates also search letter codes.
        assertEquals(listOf("NY01729"), CustomerMatcher.candidates(customers, aliases, "ABHC").map { it.code })
        assertEquals(emptyList<CustomerCandidate>(), CustomerMatcher.candidates(customers, aliases, " "))
    }

    @Test
    fun exactPrefersAliasThenCodeThenShortCode() {
        assertEquals("ACME-EAST", CustomerMatcher.exact(customers, aliases, "acme-east")?.matchedAlias)
        assertEquals("A5601", CustomerMatcher.exact(customers, aliases, "a5601")?.code)
        // FGAB is A5601's short code; among equal short codes the smallest customerId wins
        assertEquals("A5601", CustomerMatcher.exact(customers + CachedCustomerCode("NY5601", "x", "9", 0), aliases, "FGAB")?.code)
        assertNull(CustomerMatcher.exact(customers, aliases, "ZZZ"))
        // The entry is trimmed and upper-cased before it is split into code and alias.
        assertEquals("A5600" to "X00ABC", CustomerMatcher.parseComposite(" a5600(x00abc) "))
        assertEquals("A5600" to null, CustomerMatcher.parseComposite("A5600"))
    }
}

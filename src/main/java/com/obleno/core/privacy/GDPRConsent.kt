package com.obleno.core.privacy

/** The user's GDPR consent, sent with the data the SDK collects. */
enum class GDPRConsent(val rawValue: String) {
    NOT_APPLICABLE("notApplicable")
}

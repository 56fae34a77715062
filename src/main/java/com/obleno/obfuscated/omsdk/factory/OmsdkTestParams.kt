package com.obleno.obfuscated.omsdk.factory

/** Which test verification scripts a session adds: the local ping validation script, the IAB certification one. */
data class OmsdkTestParams(val isPingLocal: Boolean, val isCertification: Boolean)

package com.obleno.obfuscated.zcconfig

enum class ConfigEventType { INITIALIZED, UPDATED }

package com.elvoria.gruvr.v11.auto.utils

enum class Status { SUCCESS, ERROR, LOADING }

package com.quaberio.app.local

package com.norvevan.snoopyDrops.util;

public final class R {}

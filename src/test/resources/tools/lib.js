function tag(s) { return "[" + s + "]"; }

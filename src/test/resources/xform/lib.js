function hello(o) { return scriptIO.getProperty(o.p) + " " + o.name; }

-- Connections: click "Connect" above a line, then use "connect alias" in other files to share it.
connect system/x@"jdbc:emulator:demo";

connect "system@jdbc:emulator:demo";

-- Connections: click "Connect" above a line, then use "connect alias" in other files to share it.
connect scott/tiger@"jdbc:emulator:demo";

connect "scott@jdbc:emulator:demo";

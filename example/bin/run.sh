#!/bin/sh
# Compiles the example launcher against the library's classes (build it first: mvn -B package)
# and runs it with this bin folder as the working directory, as the server's launcher runs.
cd "$(dirname "$0")" || exit 1
out=../../target/example
javac -d "$out" -cp ../../target/classes Launcher.java ExampleServices.java || exit 1
exec java -cp "$out:../../target/classes" Launcher

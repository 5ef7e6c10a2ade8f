@echo off
rem Starts the PHP service from the jar that "mvn package" builds; the switches are passed on.
java -cp "%~dp0target\client2-1.0.jar" com.jaldezo.ipay.client2.PHPService %*

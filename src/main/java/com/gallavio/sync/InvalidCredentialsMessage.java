package com.gallavio.sync;

public class InvalidCredentialsMessage {
}

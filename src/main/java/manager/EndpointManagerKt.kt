package manager
